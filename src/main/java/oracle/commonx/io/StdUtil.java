package oracle.commonx.io;

import java.io.PrintStream;

/**
 * Console output of the utilities. Every message meant for the user's terminal goes through this class, so that
 * embedded executions (no verbose output, or the execution driven by the database upgrade assistant) can silence it.
 */
public final class StdUtil {

    /** False to silence the standard output messages. */
    private static volatile boolean verbose = true;

    /** True when the utility runs on behalf of the upgrade assistant, which owns the console. */
    private static volatile boolean dbuaExecution = false;

    private StdUtil() {
    }

    public static void setVerbose(boolean verbose) {
        StdUtil.verbose = verbose;
    }

    public static void setDbuaExecution(boolean dbuaExecution) {
        StdUtil.dbuaExecution = dbuaExecution;
    }

    /**
     * Print a message followed by a line break on the standard output.
     *
     * @param message message to print
     */
    public static void println(String message) {
        if (verbose) {
            System.out.println(message);
        }
    }

    /**
     * Print an empty line on the standard output.
     */
    public static void println() {
        if (verbose) {
            System.out.println();
        }
    }

    /**
     * Print a message without line break on the standard output.
     *
     * @param message message to print
     */
    public static void print(String message) {
        if (verbose) {
            PrintStream out = System.out;
            out.print(message);
            out.flush();
        }
    }

    /**
     * Print a message followed by a line break on the standard error.
     *
     * @param message message to print
     */
    public static void errPrintln(String message) {
        if (!dbuaExecution) {
            System.err.println(message);
        }
    }
}
