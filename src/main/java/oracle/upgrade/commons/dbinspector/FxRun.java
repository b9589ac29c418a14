package oracle.upgrade.commons.dbinspector;

/**
 * Whether the fixup of a check runs, as the [runfix] line of the checks list file says.
 */
public enum FxRun {
    /**
     * The fixup runs
     */
    YES,
    /**
     * The fixup does not run
     */
    NO,
    /**
     * The check and its fixup are skipped
     */
    SKIP,
    /**
     * The check has no fixup ([runfix] N/A)
     */
    NOT_AVAILABLE
}
