package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

/**
 * Current state of the data file reuse
 */
public enum ReuseDataFileStage {
    STOP, RESULT, CONTINUE
}
