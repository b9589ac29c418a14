/*
 * Statistics sequence states; snapshot descriptions use their names, and reports are built only at
 * REPORT.
 */
package oracle.upgrade.autoupgrade.upgStat;

/**
 * Sequence of STATS State Machine 
 */
public enum StatSequence {
    NO_SEQUENCE,
    WAIT_FOR_NEXT,
    ROOT_ERROR,
    ROOT_STANDARD_FAILED,
    ROOT_STANDARD,
    ROOT_START,
    ROOT_CATPROC,
    ROOT_PROVISIONAL_END,
    ROOT_END,
    PDBS_START,
    PDBS_END,
    REPORT
}
