// Host console: what a player would see, printed one line each.
package host;

import java.io.PrintStream;

/**
 * Host output: what a player would see (chat, feedback, overlay, disconnects, payloads, sounds, frames), one line
 * each, as "[kind] text". The launcher prints it on standard output; tests may point it elsewhere.
 */
public final class Console {
    private static PrintStream out = System.out;

    private Console() {
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void print(String kind, String text) {
        out.println("[" + kind + "] " + text);
    }
}
