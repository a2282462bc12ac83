/*
 * Runs an interactive read-eval loop on standard input, driving one engine that is created in
 * interactive mode and closed when the loop ends. Each line either switches the mode, ends the
 * session, or is evaluated as source in the current mode. The mode starts at "ts"; in "js" mode a
 * line goes to evalJavaScript, and otherwise it goes to eval.
 */
package kd.sdk.kingscript.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.log.ScriptIO;

import org.slf4j.Logger;

public final class TypeScriptShell {
    private static final Logger logger = Logs.getLogger();

    public static void main(String[] args) throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        PrintStream output = System.out;
        // The prompt stream is handed to ScriptIO before the engine is created.
        ScriptIO.setOut(output);
        ScriptInitializer initializer = options -> options.setInteractive(true);
        KingScriptEngine scriptEngine = KingScriptEngine.create(initializer);
        output.println("Shell for [ts,js]:");
        output.println("cmd: ts, js, bye");
        String mode = "ts";
        while (true) {
            try {
                output.print(mode + "> ");
                String line = input.readLine();
                // End of input (null) or "bye" leaves the loop, so the engine is closed below.
                if (line == null || line.equals("bye")) break;
                if (line.equals("ts") || line.equals("js")) {
                    mode = line;
                } else if (mode.equals("js")) {
                    scriptEngine.evalJavaScript(line);
                } else {
                    scriptEngine.eval(line);
                }
            } catch (Exception t) {
                // An evaluation error is logged and the loop prompts again with the mode
                // unchanged.
                logger.error(t.getMessage(), t);
            }
        }
        scriptEngine.close();
    }
}
