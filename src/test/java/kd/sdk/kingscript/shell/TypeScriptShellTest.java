/*
 * Drives the interactive shell's main loop by swapping standard input for scripted lines and
 * capturing standard output; finally restores both streams. The input evaluates TypeScript, hits
 * an undefined name, switches to js with the js command and ends with bye.
 */
package kd.sdk.kingscript.shell;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TypeScriptShellTest {

    @Test
    void evaluatesTypeScriptAndJavaScriptLines() throws Exception {
        String lines = "const a: number = 2\na * 21\nnot_defined_name\njs\n[1,2].length\nbye\n";
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            TypeScriptShell.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.startsWith("Shell for [ts,js]:"), text);
        assertTrue(text.contains("cmd: ts, js, bye"), text);
        // the error line is reported and the shell goes on: 42, then the js line
        assertTrue(text.matches("(?s).*ts> 42\\s+ts> ts> js> 2\\s+js> $"), text);
    }
}
