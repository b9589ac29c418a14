package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.Database;

/**
 * Shutdown hook installed while a database upgrade runs: when the JVM is stopped (e.g. Ctrl-C) it
 * stops the running upgrade driver and tells where its logs are.
 */
public final class UpgradeHook extends Thread {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Database database;
    private final String dispUserLog;
    private final String dispUpgradeLog;
    private final String dispCatctlLog;
    private final DbUpgrade dbUpgrade;
    private volatile boolean isUpgradeHookRun = false;
    private volatile boolean isUpgradeHookDone = true;

    /**
     * @param logger         logger
     * @param database       the database upgraded
     * @param dispUserLog    the user log of the job
     * @param dispUpgradeLog the logs of the driver output
     * @param dispCatctlLog  the logs of catctl.pl
     * @param dbUpgrade      the running upgrade
     */
    UpgradeHook(final UpgLogger logger, final Database database, final String dispUserLog,
                final String dispUpgradeLog, final String dispCatctlLog, final DbUpgrade dbUpgrade) {
        super("upgrade_hook");
        this.logger = logger;
        this.database = database;
        this.dispUserLog = dispUserLog;
        this.dispUpgradeLog = dispUpgradeLog;
        this.dispCatctlLog = dispCatctlLog;
        this.dbUpgrade = dbUpgrade;
    }

    @Override
    public void run() {
        isUpgradeHookDone = false;
        isUpgradeHookRun = true;
        try {
            logger.info(lang.entxt("START"));
            logger.infoBoth("ABORT_UPG_CODE");
            dbUpgrade.stopNow();
            logger.infoBoth("CHECK_LOG", dispUserLog, "1");
            logger.infoBoth("CHECK_LOG", dispUpgradeLog, "1");
            logger.infoBoth("CHECK_LOG", dispCatctlLog, "1");
            logger.info(lang.entxt("STOP"));
        } finally {
            isUpgradeHookDone = true;
        }
    }

    /**
     * @return true when the hook was run by a JVM shutdown
     */
    boolean getIsUpgradeHookRun() {
        return isUpgradeHookRun;
    }

    /**
     * @return false only while the hook runs
     */
    boolean getIsUpgradeHookDone() {
        return isUpgradeHookDone;
    }
}
