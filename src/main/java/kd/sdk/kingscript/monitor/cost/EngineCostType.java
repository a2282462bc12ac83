/*
 * Lists the cost categories for engine initialization, evaluation, script loading, and transpiler
 * setup and translation.
 */
package kd.sdk.kingscript.monitor.cost;

public enum EngineCostType {

    engine_init,

    engine_eval,

    engine_load_script,

    transpiler_init,

    transpiler_trans,
    ;
}
