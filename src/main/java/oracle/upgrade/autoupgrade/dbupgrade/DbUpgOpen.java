/*
 * Opens the CDB root or a single PDB in the mode a database upgrade step needs. openAppRoot checks
 * whether a container is an application root and, if so, calls openPdb with ZERO_ROOT so that
 * openPdb's early exit for the clone levels does not apply. openPdb chooses among upgrade,
 * restricted-normal and read-write opening from the configuration and from the status of the CDB
 * or of the owning application root. openDb shuts the root down if needed and reopens it with the
 * during-upgrade pfile, and each method logs START and STOP around its work.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import oracle.commons.context.Constants;
import oracle.commons.pojo.UpgradeLevel;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1412;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class handles necessary DB Opening for the DB
 * Upgrade.
 */
public final class DbUpgOpen extends BackBone
{
    // Language handle, for messages
    private final Language lang = Language.getInstance();

    // Different settings we have
    private final UpgradeSettings settings = UpgradeSettings.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final String stageName;
    private final String tmpDir;
    private final String sid;

    /**
     * Creates the opener for the given job
     *
     * @param upgCfg
     * @param logger
     * @param jobId
     * @param stageName
     */
    public DbUpgOpen(final UpgradeConfig upgCfg, final UpgLogger logger,
            final int jobId, final String stageName)
    {
        super(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.stageName = stageName;
        this.tmpDir = this.upgCfg.path(UpgradeDirectory.TEMP_DIR.name());
        this.sid = upgCfg.getSID();
    }

    /**
     * Open an application root
     *
     * @param database
     * @param containerName
     * @param upgradeLevel
     * @return status
     * @throws AutoUpgException
     */
    public int openAppRoot(final Database database, final String containerName, UpgradeLevel upgradeLevel)
            throws AutoUpgException
    {
        int retStat = 0;
        boolean isPdbAppRoot = false;
        String errorMessage = " ";
        boolean isUpgradeMode =true; 

        // Print a start message
        logger.info(lang.entxt("START"));
        if (containerName != null)
        {
            try
            {
                // A failed lookup is fatal: it becomes UPG1412 carrying the exception message, or
                // the stack trace when the message is null or empty.
                isPdbAppRoot = database.isApplicationRootPDB(containerName);
            } catch (SQLException e)
            {
                String msgerr = "";
                errorMessage = lang.txt("DBAPP_QUERY_FAILED",
                        containerName);
                isPdbAppRoot = false;
                if(e.getMessage() != null && !e.getMessage().equals(""))
                    msgerr=e.getMessage();                
                else
                {
                    msgerr= Arrays.toString(e.getStackTrace());
                }
                errorMessage = errorMessage + " " + msgerr;
                UPG1412 upg1412 = new UPG1412();
                upg1412.setStatusErrorMsg(errorMessage);
                throw upg1412;
            }
            // Application root pdb, open in normal mode
            if (isPdbAppRoot)
            {
                // Level three opens the root without upgrade mode, so openPdb picks the mode from
                // the CDB status; level two opens it for upgrade.
                if (upgradeLevel == UpgradeLevel.THREE_COMPILE_APPROOT_CLONES)
                {
                   // At level three the application root is not opened in upgrade mode.
                   isUpgradeMode = false; 
                }
                retStat = openPdb(database, containerName,isUpgradeMode,UpgradeLevel.ZERO_ROOT);
            }
        }

        // Print a stop message
        logger.info(lang.entxt("STOP"));
        // Stays 0 when containerName is null or is not an application root; otherwise it holds
        // openPdb's status.
        return retStat;
    }

    /**
     * Opens up the PDB container passed (opens a PDB).
     * 
     * @param database Database object
     * @param containerName name of the container
     * @param isUpgradeMode true or false
     * @param upgradeLevel Upgrade level
     * @return status
     */

    public int openPdb(final Database database, final String containerName,
            final boolean isUpgradeMode, UpgradeLevel upgradeLevel)
    {
        int retStat = 0;
        // Print a start message
        logger.info(lang.entxt("START"));
        // Nothing to open for the app root clone levels, just exit
        if (upgradeLevel == UpgradeLevel.TWO_APPROOT_CLONES
                || upgradeLevel == UpgradeLevel.THREE_COMPILE_APPROOT_CLONES)
        {
            // Print a stop message
            logger.info(lang.entxt("STOP"));
            return retStat;
        }
        // Null or CDB$ROOT, compared in upper case with the ENGLISH locale, is left to openDb
        // (will be handled outside) and returns 0.
        if (containerName != null && !containerName.toUpperCase(Locale.ENGLISH)
                .equals("CDB$ROOT"))
        {
            if (isUpgradeMode)
            {
                retStat = database.dbOpenPdbForUpgrade(containerName);
            } else
            {
                // We go to normal RESTRICTED mode if the CDB is not in upgrade
                // mode any more
                DBStatus dbStatus =DBStatus.OPEN_MIGRATE;
                // For application PDBs the state of their application root decides, not the CDB: an
                // open root leads to a restricted normal open.
                if (upgradeLevel == UpgradeLevel.FOUR_APP_PDBS) 
                {
                    String appRootConName = database.getAppRootFromAppPdb(containerName);
                    if (appRootConName != null 
                            && database.isDBOpened(appRootConName, false, false))
					{
                        // The application root is open.
                        dbStatus =  DBStatus.OPEN;
                    }
                } else { //get the status of the database
                    dbStatus = database.getDbStatus();
                }
                // Patching in normal mode ignores dbStatus; it opens read-write with logins allowed
                // only when the PDB is not already open, otherwise retStat stays 0.
                if (upgCfg.isPatchingInNormalMode())
                {
                    // If patching, then open this PDB
                    boolean isPdbNotOpen = !database.isDBOpened(containerName, false);
                    if (isPdbNotOpen)
                    {
                        retStat = database.dbOpenPdbInAnyMode(containerName,
                                DBStatus.OPEN, DBOpenMode.READ_WRITE,
                                DBLoginStatus.ALLOWED);
                    }
                } else if (dbStatus != DBStatus.OPEN_MIGRATE)
                {
                    // PDB status is not in upgrade mode, open in restricted
                    // normal mode
                    retStat = database.dbOpenPdbNormalRestricted(containerName);
                } else
                {
                    // CDB is in upgrade mode, so open PDB for upgrade
                    retStat = database.dbOpenPdbForUpgrade(containerName);
                }
            } 
        }
        // Print a stop message
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Opens a database
     *
     * @param database Database object
     * @param containerName name of the container
     * @param isUpgradeMode true or false
     * @return status
     */
    public int openDb(final Database database, final String containerName,
            final boolean isUpgradeMode)
    {
        int retStat = 0;
        String duringUpgradePfile = "";
        // Print a start message
        logger.info(lang.entxt("START"));


        // In case of upgrade, the during upgrade pfile is the catctl one in the
        // dbupgrade directory
        duringUpgradePfile = PFileLocation.getDuringPFileLocation(this.upgCfg);

        // In UPGRADE deploy mode the location from PFileLocation is replaced by the DBUPGRADE
        // directory, FILE_SEP, the during-upgrade prefix and "catctl.ora".
        if (this.settings.getDepMode() == DeployMode.UPGRADE)
        {
          duringUpgradePfile = this.upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())
              + Constants.FILE_SEP
              + PFileScope.DURING_UPGRADE.getFileNamePrefix()
              + "catctl.ora";
        }

        // Only the root is handled; any PDB name returns 0 without touching the database.
        if (containerName == null || containerName.toUpperCase(Locale.ENGLISH)
                .equals("CDB$ROOT"))
        {
            DBOpenMode currentOpenMode;
            try
            {
                currentOpenMode = database.getDbOpenMode();
                // A database that is not closed is shut down first; a failure is only logged and
                // the open is still tried, so retStat reflects just the open.
                if (currentOpenMode != DBOpenMode.CLOSED)
                {
                    database.shutDownDatabase();
                }
            } catch (AutoUpgException e)
            {
                // In case there is exception from getDbOpenMode or shutDownDatabase
                // we log it and check if open is successful
                logger.info(lang.entxt("SHUTDOWN_DB_FAILED", this.upgCfg.getSID(), e.getMessage()));
            }

            // Both paths use the same pfile; upgrade mode opens the root only.
            if (isUpgradeMode)
            {
                 retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
            } else
            {
               retStat = database.dbOpenNormal(duringUpgradePfile);
            }
        }
        // Print a stop message
        logger.info(lang.entxt("STOP"));

        return retStat;
    }
}
