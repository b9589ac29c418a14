package oracle.upgrade.autoupgrade.utils.schema;

/**
 * The update type used for the utility method
 */
public enum UpdateType {

    /** Describes an update operation onto a job table */
    JOB,
    /** Describes an update operation onto the job progress table */
    PROGRESS

}
