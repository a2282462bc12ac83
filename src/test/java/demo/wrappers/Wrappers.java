package demo.wrappers;

import kd.sdk.annotation.SdkScriptWrapper;

/**
 * Wrapper classes for the SDK generation checks (outside kd.*, which the engine scans for adapters).
 */
public final class Wrappers {

    public static class Money {
    }

    public static class Rate {
    }

    @SdkScriptWrapper(scriptName = "MoneyS", javaType = Money.class)
    public static class MoneyWrapper {
    }

    /**
     * Reuses MoneyWrapper's script name MoneyS for another Java type, and Rate is wrapped a second
     * time below.
     */
    @SdkScriptWrapper(scriptName = "MoneyS", javaType = Rate.class)
    public static class RateWrapper {
    }

    @SdkScriptWrapper(scriptName = "RateS", javaType = Rate.class)
    public static class OtherRateWrapper {
    }

    private Wrappers() {
    }
}
