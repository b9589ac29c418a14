package oracle.upgrade.commons.dbinspector.tools;

/**
 * When the fixup of a check runs.
 */
public enum FixupStage {
    /**
     * Before the upgrade
     */
    PRE,
    /**
     * After the upgrade
     */
    POST,
    /**
     * While the configuration is validated
     */
    VALIDATION
}
