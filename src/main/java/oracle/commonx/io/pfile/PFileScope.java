package oracle.commonx.io.pfile;

/**
 * The parameter files a job keeps for a database: the one the database runs with before the upgrade, the one
 * used while the upgrade runs, and the one used once it is done.
 */
public enum PFileScope {
    BEFORE_UPGRADE,
    DURING_UPGRADE,
    AFTER_UPGRADE
}
