/*
 * Covers two SDK tools. One is the scriptlet service, which serves the code-editor fragment tree
 * and returns fragments by key; the other is the wrapper checks that map Java classes to their
 * script wrappers.
 */
package kd.sdk.kingscript.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import demo.wrappers.Wrappers;
import kd.sdk.kingscript.scriptlet.ScriptletInfoJson;
import kd.sdk.kingscript.scriptlet.ScriptletService;
import kd.sdk.kingscript.scriptlet.ScriptletTreeJson;
import kd.sdk.kingscript.types.builtins.ScriptDate;

import org.junit.jupiter.api.Test;

class SdkGenerationTest {

    @Test
    void scriptletServiceServesTheCatalogue() {
        ScriptletService service = ScriptletService.create();
        List<ScriptletTreeJson> tree = service.getCodeEditorFragmentTree();
        assertEquals("log", tree.get(0).getKey());
        assertEquals("log.info", tree.get(0).getChildren().get(0).getKey());
        // Unknown keys such as nope are dropped, and the other fragments come back in the order
        // they were asked for.
        List<ScriptletInfoJson> fragments = service.getCodeEditorFragment(new String[]{"java.list", "nope", "log.info"});
        assertEquals(List.of("java.list", "log.info"), fragments.stream().map(ScriptletInfoJson::getKey).collect(Collectors.toList()));
        assertTrue(fragments.get(0).getImportCode().contains("$/java/util"));
    }

    @Test
    void wrapperChecksAndReplaceTypeMaps() {
        ScriptWrapperSetupAndCheck.check(new Class<?>[]{Wrappers.MoneyWrapper.class, Wrappers.OtherRateWrapper.class});
        // MoneyWrapper alongside RateWrapper fails, and the message names
        // scriptName(demo.wrappers.MoneyS); the earlier pair with OtherRateWrapper passes.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ScriptWrapperSetupAndCheck.check(new Class<?>[]{Wrappers.MoneyWrapper.class, Wrappers.RateWrapper.class}));
        assertTrue(e.getMessage().contains("scriptName(demo.wrappers.MoneyS)"), e.getMessage());

        Map<String, String> types = new HashMap<>();
        Map<String, Class<?>> classes = new HashMap<>();
        Set<String> wrappers = new HashSet<>();
        // Fills the three maps for the wrapped class Money: its script name, its wrapper class,
        // and the wrapper's name in the set. ScriptDate is passed too but adds nothing to the
        // wrapper set.
        ScriptWrapperSetupAndCheck.setupSdkReplaceTypeMap(new Class<?>[]{Wrappers.MoneyWrapper.class, ScriptDate.class}, types, classes, wrappers);
        assertEquals("demo.wrappers.MoneyS", types.get(Wrappers.Money.class.getName()));
        assertEquals(Wrappers.MoneyWrapper.class, classes.get(Wrappers.Money.class.getName()));
        assertEquals(Set.of(Wrappers.MoneyWrapper.class.getName()), wrappers);
    }
}
