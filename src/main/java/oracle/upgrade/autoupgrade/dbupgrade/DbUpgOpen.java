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

public final class DbUpgOpen extends BackBone
{

    private final Language lang = Language.getInstance();
    private final UpgradeSettings settings = UpgradeSettings.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final String stageName;
    private final String tmpDir;
    private final String sid;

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


    public int openAppRoot(final Database database, final String containerName, UpgradeLevel upgradeLevel)
            throws AutoUpgException
    {
        int retStat = 0;
        boolean isPdbAppRoot = false;
        String errorMessage = " ";
        boolean isUpgradeMode =true; 
        logger.info(lang.entxt("START"));
        if (containerName != null)
        {
            try
            {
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
            if (isPdbAppRoot)
            {
                if (upgradeLevel == UpgradeLevel.THREE_COMPILE_APPROOT_CLONES)
                {
                   // At level three the application root is not opened in upgrade mode.
                   isUpgradeMode = false; 
                }
                retStat = openPdb(database, containerName,isUpgradeMode,UpgradeLevel.ZERO_ROOT);
            }
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Opens up the PDB container passed.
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
        logger.info(lang.entxt("START"));
        if (upgradeLevel == UpgradeLevel.TWO_APPROOT_CLONES
                || upgradeLevel == UpgradeLevel.THREE_COMPILE_APPROOT_CLONES)
        {
            logger.info(lang.entxt("STOP"));
            return retStat;
        }
        if (containerName != null && !containerName.toUpperCase(Locale.ENGLISH)
                .equals("CDB$ROOT"))
        {
            if (isUpgradeMode)
            {
                retStat = database.dbOpenPdbForUpgrade(containerName);
            } else
            {
                DBStatus dbStatus =DBStatus.OPEN_MIGRATE;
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
                if (upgCfg.isPatchingInNormalMode())
                {
                    boolean isPdbNotOpen = !database.isDBOpened(containerName, false);
                    if (isPdbNotOpen)
                    {
                        retStat = database.dbOpenPdbInAnyMode(containerName,
                                DBStatus.OPEN, DBOpenMode.READ_WRITE,
                                DBLoginStatus.ALLOWED);
                    }
                } else if (dbStatus != DBStatus.OPEN_MIGRATE)
                {
                    retStat = database.dbOpenPdbNormalRestricted(containerName);
                } else
                {
                    retStat = database.dbOpenPdbForUpgrade(containerName);
                }
            } 
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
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
        logger.info(lang.entxt("START"));


        duringUpgradePfile = PFileLocation.getDuringPFileLocation(this.upgCfg);

        if (this.settings.getDepMode() == DeployMode.UPGRADE)
        {
          duringUpgradePfile = this.upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())
              + Constants.FILE_SEP
              + PFileScope.DURING_UPGRADE.getFileNamePrefix()
              + "catctl.ora";
        }

        if (containerName == null || containerName.toUpperCase(Locale.ENGLISH)
                .equals("CDB$ROOT"))
        {
            DBOpenMode currentOpenMode;
            try
            {
                currentOpenMode = database.getDbOpenMode();
                if (currentOpenMode != DBOpenMode.CLOSED)
                {
                    database.shutDownDatabase();
                }
            } catch (AutoUpgException e)
            {
                logger.info(lang.entxt("SHUTDOWN_DB_FAILED", this.upgCfg.getSID(), e.getMessage()));
            }

            if (isUpgradeMode)
            {
                 retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
            } else
            {
               retStat = database.dbOpenNormal(duringUpgradePfile);
            }
        }
        logger.info(lang.entxt("STOP"));

        return retStat;
    }
}
