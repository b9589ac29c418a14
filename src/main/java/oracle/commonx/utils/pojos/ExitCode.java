package oracle.commonx.utils.pojos;

/**
 * Exit status of a utility run, handed to the JVM when the utility ends.
 */
public enum ExitCode {
    /** The run finished without errors. */
    SUCCESS(0),
    /** The run stopped on an error or some jobs did not finish. */
    ERROR(1);

    private final int val;

    ExitCode(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
