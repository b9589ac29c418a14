/*
 * Runs the post-upgrade cleanup for one container and records failures in the log instead of
 * throwing them. In CDB$ROOT it runs catpostdbcdriver.sql from the Oracle home's rdbms/admin
 * directory, but only if that file exists; for in-place upgrades it also reverts the PL/SQL
 * warning settings there. Every other container only gets the warning revert. The two-argument
 * entry first works out an upgrade level from Database queries. Each action opens a closed
 * container through DbUpgOpen, does its work, and shuts down only what it opened itself.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.commons.context.Constants;
import oracle.commons.pojo.UpgradeLevel;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public final class DbPostUpgActions extends BackBone
{
    
    private static final Language lang = Language.getInstance();

    /**
     * Built once and shared: it scans the root script's SQL*Plus output and is handed to
     * SetPLSqlWarnings, so both apply the same ignore-error list.
     */
    private final CheckForErrors checkForErrors;

    private static final String STARTMSG = lang.entxt("START");
    private static final String STOPMSG = lang.entxt("STOP");
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final String oraHome;
    private final ExecuteSql executeSql;
    private final DbUpgUtils dbUpgUtils;
    private final DbUpgOpen dbUpgOpen;

    public DbPostUpgActions(final UpgradeConfig upgCfg, final UpgLogger logger,
            final String oraHome, final int jobId,
            final ExecuteSql executeSql, final DbUpgUtils dbUpgUtils,
            final DbUpgOpen dbUpgOpen)
    {
        super(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.oraHome = oraHome;
        this.executeSql = executeSql;
        this.dbUpgUtils = dbUpgUtils;
        this.dbUpgOpen = dbUpgOpen;
        this.checkForErrors = new CheckForErrors(oraHome,
            this.upgCfg.getSID(), this.logger, this.upgCfg.getIgnoreErrorsAry(),
            getJob());
    }

    /**
     * Performs post upgrade actions.
     * 
     * @param containerName target container
     * @param database Database object
     */
    public void performActionsAfterUpgrade(final String containerName, final Database database)
    {
        // The derived level only affects how a closed PDB is opened inside resetPLSqlWarnings.
        UpgradeLevel upgradeLevel = getUpgradeLevel(containerName, database);
        performActionsAfterUpgrade(containerName, database, upgradeLevel);
    }

    /**
     * Performs post upgrade actions.
     * 
     * @param containerName target container
     * @param database Database object
     * @param upgradeLevel Upgrade level
     */
    public void performActionsAfterUpgrade(final String containerName,
            final Database database, UpgradeLevel upgradeLevel)
    {
        // Case-insensitive with the ENGLISH locale, so "cdb$root" also counts as root; a null name
        // is not root and takes the else branch.
        final boolean isRoot =
                containerName != null && containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT");
        logger.info(STARTMSG);
        if (isRoot)
        {
            // In the root the warning revert depends on the in-place option, while the root script
            // runs in every case.
            if (this.upgCfg.getWorkOption().isInPlaceUpgrade())
            {
                this.resetPLSqlWarnings(containerName, upgradeLevel, database);
            }
            this.resetRootCommands(database);
        } else
        {
            this.resetPLSqlWarnings(containerName, upgradeLevel, database);
        }
        logger.info(STOPMSG);
    }

    /**
     * Get the upgrade level.
     * 
     * @param containerName Name of the container
     * @param database The Database instance
     * @return The UpgradeLevel value
     */
    private UpgradeLevel getUpgradeLevel(final String containerName, final Database database)
    {
        // Starting value; a SQLException below replaces it with this same level.
        UpgradeLevel upgradeLevel = UpgradeLevel.ONE_PDBS_AND_APPROOT;
        logger.info(lang.entxt("START"));
        try
        {
            // This match is exact and case-sensitive, and containerName must be non-null here or
            // equals throws.
            if (containerName.equals("CDB$ROOT"))
            {
                upgradeLevel = UpgradeLevel.ZERO_ROOT;
            } else
            {
                // isLevel1 is checked before isLevel4, and anything that is neither becomes
                // TWO_APPROOT_CLONES, so THREE_COMPILE_APPROOT_CLONES never comes from this
                // method.
                if (database.isLevel1(containerName))
                {
                    upgradeLevel = UpgradeLevel.ONE_PDBS_AND_APPROOT;
                } else
                { 
                    if (database.isLevel4(containerName))
                    {
                        upgradeLevel = UpgradeLevel.FOUR_APP_PDBS;
                    } else
                    {    
                       upgradeLevel = UpgradeLevel.TWO_APPROOT_CLONES;
                    }
                }
            }
        } catch (SQLException e)
        {
            upgradeLevel = UpgradeLevel.ONE_PDBS_AND_APPROOT;
            logger.info(
                    lang.entxt("UNABLE_TO_DETERMINE_UPGRADE_LEVEL", upgradeLevel,
                            e.getMessage()));
            // The finally block still logs the chosen level and STOP before this value is
            // returned.
            return upgradeLevel;
        } finally
        {
            logger.info(lang.entxt("LOG_ONE_VALUE", upgradeLevel));
            logger.info(lang.entxt("STOP"));
        }
        return upgradeLevel;
    }

    /**
     * Runs catpostdbcdriver.sql in CDB$ROOT, if the script exists.
     * 
     * @param database Database object
     */
    private void resetRootCommands(final Database database)
    {
        logger.info(STARTMSG);
        // With oraHome "/u01/home" and "/" as FILE_SEP, the script path becomes
        // "/u01/home/rdbms/admin/catpostdbcdriver.sql".
        String targetAdmin = String.join(Constants.FILE_SEP, this.oraHome, "rdbms", "admin"); 
        String sqlCmdName = String.join(Constants.FILE_SEP,targetAdmin, "catpostdbcdriver.sql");
        File fileToExecute = new File(sqlCmdName);
        // With no script the method returns at once, without opening or shutting down anything.
        if (!fileToExecute.exists())
        {
            logger.info(STOPMSG);
            return;
        }
        // Remembers whether the root was closed, so the shutdown at the end only undoes an open
        // done here.
        boolean isDbClosed = !database.isDBOpened("CDB$ROOT", false);
        if (isDbClosed)
        {
            // Upgrade mode is used unless patching runs in normal mode.
            boolean openMode = !this.upgCfg.isPatchingInNormalMode();
            int status = this.dbUpgOpen.openDb(database, "CDB$ROOT", openMode);
            // A failed open returns without running the script; there is nothing to shut down.
            if (status != 0)
            {
                logger.errorBoth("DBOPEN_FAILED", "CDB$ROOT", this.upgCfg.getDbName());
                logger.errorBoth("POSTUPGRADE_OPERATION_FAILED", "CDB$ROOT", this.upgCfg.getDbName(), sqlCmdName);
                return;
            }
        }
        // "@@" makes SQL*Plus run the file as a script.
        final List<String> sqlCommand = Collections.singletonList("@@" + sqlCmdName);
        try
        {
            final String sqlRetBuffer = this.executeSql.doSqlCmds(sqlCommand, "CDB$ROOT", null, true);
            // A status of 0 means checkBuf found no errors outside the ignore list in the output.
            final CheckForErrorsStatus retStat = this.checkForErrors.checkBuf("CDB$ROOT", sqlRetBuffer);
            if (retStat.getStatus() == 0)
            {
                logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            } else
            {
                logger.error(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer,
                        lang.txt("SQLPLUS_BUF") + sqlRetBuffer);
                logger.errorBoth("POSTUPGRADE_OPERATION_FAILED",  "CDB$ROOT", this.upgCfg.getDbName(), fileToExecute.toString());
            }
        } catch (SQLException se)
        {
            logger.error(lang.entxt("SQLPLUS_BUF") + se.getMessage(), se,
                    lang.txt("SQLPLUS_BUF") + se.getLocalizedMessage());
            logger.errorBoth(se, "POSTUPGRADE_OPERATION_FAILED", "CDB$ROOT", this.upgCfg.getDbName(), fileToExecute.toString());
        }
        // Shut down the database only if it was opened here.
        try
        {
            if (isDbClosed)
            {
                // A shutdown failure is ignored, so the method still logs STOP.
                database.shutDownDatabase("CDB$ROOT");
            }
        } catch (AutoUpgException ignore)
        {
            // Don't do any thing
        }
        logger.info(STOPMSG);
    }

    /**
     * Reverts the PL/SQL warning settings in the given container.
     * 
     * @param containerName target container
     * @param upgradeLevel Upgrade level
     * @param database Database object
     */
    private void resetPLSqlWarnings(final String containerName, final UpgradeLevel upgradeLevel,
            final Database database)
    {

        // Starts at 0, so if the open fails, only the status value marks the failure at the final
        // check.
        CheckForErrorsStatus cStatus = new CheckForErrorsStatus(0);
        // A null name counts as the whole database and is opened through openDb, not openPdb.
        boolean isPdb = containerName != null && !this.upgCfg.isContainerRoot(containerName);
        boolean isDbClosed = !database.isDBOpened(containerName, false);
        // Log messages fall back to the database name when there is no container name.
        String dspName = containerName != null ? containerName : this.upgCfg.getDbName();
        int status = 0;
        SetPLSqlWarnings<?, ?, ?, ?> setPLSqlWarnings = null;
        logger.info(STARTMSG);
        if (isDbClosed)
        {
            boolean openMode = !this.upgCfg.isPatchingInNormalMode();
            if (isPdb)
            {
                // For TWO_APPROOT_CLONES and THREE_COMPILE_APPROOT_CLONES, openPdb returns 0
                // without opening, so the revert below runs on the container as it is.
                status = this.dbUpgOpen.openPdb(database, containerName, openMode, upgradeLevel);
            } else
            {
                status = this.dbUpgOpen.openDb(database, containerName, openMode);
            }
        }
        // Reached when the container was already open or the open returned 0.
        if (status == 0)
        {
            setPLSqlWarnings = new SetPLSqlWarnings<>(
                    (UpgradeJob) this.job, this.upgCfg, containerName, this.logger, this.oraHome,
                    this.executeSql, this.checkForErrors);
            try
            {
                setPLSqlWarnings.revertSqlWarnings();
                cStatus = setPLSqlWarnings.revertSqlWarnings();
            } catch (SQLException ignore)
            {
                logger.errorBoth("RESET_SYSTEM_PARAMETER", dspName);
            }

            // A nonzero checkBuf status from the revert output is logged here.
            if (cStatus.getStatus() != 0)
            {

                logger.errorBoth("RESET_SYSTEM_PARAMETER", dspName);

            }
            try
            {
                // Shuts down only a container that this method opened, leaving one that was
                // already open as it was.
                if (isDbClosed)
                {
                    database.shutDownDatabase(containerName);
                }
            } catch (AutoUpgException ignore)
            {
                // Don't do any thing
            }
        }
        // A failed open also ends up here, so it is recorded even though the revert was skipped.
        if (status != 0 || cStatus.getStatus() != 0)
        {
            logger.errorBoth("RESET_SYSTEM_PARAMETER", dspName);
        }
        logger.info(STOPMSG);
    }
}
