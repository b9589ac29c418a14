/*
 * Carries out the stage-specific database and Windows service work a job needs while stages are
 * processed. The job's stage is read once at construction, and every stage-order test compares
 * that captured stage against the job definition that JobDefinitions holds for the configuration.
 * The methods drive a Database handle for the target or source: they open the database or its PDBs
 * in normal or upgrade mode, start or recreate Windows services, import TDE keys into cloned PDBs
 * and shut down relocate sources. A failed open surfaces as an AutoUpgException subclass, and the
 * job stops at that point.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM131;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.drain.RACConfigForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.UseKeyValidateOpen;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1401;
import oracle.upgrade.autoupgrade.utils.errors.UPG4010;
import oracle.upgrade.autoupgrade.utils.errors.UPG4012;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.io.pfile.PFileReplicator;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * Class to perform various actions during stage processing.
 *
 */
public class DispatcherAction extends BackBone {

    /**
     * Configuration whose work option, SID, paths and cloned databases steer every branch below.
     */
    private final UpgradeConfig uc;
    /**
     * Target database handle built for the job's stage name at construction; it stays null in
     * template mode. Several methods build a fresh local handle instead because they need a
     * different stage name or the CDB.
     */
    private final Database database;
    /**
     * Stage the job was in when this object was built; later changes to the job's stage are not
     * seen here.
     */
    private final Stage originalStage;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Class that encapsulates various methods to support processing of stages.
     *
     * @param job The upgrade job to process.
     * @param uc The upgrade config it applies to.
     * @param logger The logger.
     * @param isTemplateMode true for creating a template instance.
     */
    public DispatcherAction(UpgradeJob job, UpgradeConfig uc, UpgLogger logger, boolean isTemplateMode) {
        super(job, logger);
        this.uc = uc;
        this.logger = logger;
        originalStage = job.getStage();
        // In template mode no target database is looked up, so building the object never touches a
        // real database.
        if (isTemplateMode) {
            this.database = null;
        } else {
            this.database = Database.useTarget(logger, uc, job.getStageName());
        }
    }

    /**
     * Start, drain, or upgrade window service only if certain conditions are met.
     *
     * @throws CommonException if an error occurs while handling windows services.
     */
    public void windowServicesForDeploy() throws CommonException {
        logger.info(lang.entxt("JDC_WINDOW_SERVICES", originalStage));

        // SETUP is excluded outright, and nothing happens on platforms other than Windows.
        if (originalStage != Stage.SETUP) {
            if (Constants.IS_WINDOWS) {
                final JobDefinitions jobDefs = JobDefinitions.getInstance();
                // Each flag asks JobDefinitions for the captured stage's position relative to a
                // landmark stage. The job definition is used if one exists, otherwise the
                // configuration's template. beforeNoncdb also accepts UNDEFINED, so a definition
                // without NONCDBTOPDB still qualifies. Example: the stage is DBUPGRADE and the
                // definition has DRAIN earlier and no NONCDBTOPDB. Then beforeDrain is false,
                // upgradeOrAfter is SAME, beforeNoncdb is UNDEFINED, and the upgrade service is
                // created if the work option requires it.
                final boolean beforeDrain = jobDefs.getStageOrder(uc, originalStage, Stage.DRAIN) == StageOrder.BEFORE;
                final boolean upgradeOrAfter = jobDefs.getStageOrder(uc, originalStage, Stage.DBUPGRADE).isSameOrAfter();
                final boolean beforeNoncdb = jobDefs.getStageOrder(uc, originalStage, Stage.NONCDBTOPDB).isBeforeOrUndefined();

                if (beforeDrain) {
                    // Start the windows service for RAC.
                    DispUtils.startWindowsService(database, uc, logger, getJob().getJobId(), false);
                } else if (upgradeOrAfter && beforeNoncdb && uc.getWorkOption().requiresUpgradeService()) {
                    // We are at the Upgrade stage or later.
                    // Start the upgrade service
                    // Exclude dispatching before drain stage, i.e., the global stage
                    DispUtils.createWindowsService(database, uc, logger, getJob().getJobId(), false);
                }
            }
        }
    }

    /**
     * Execute various steps on Windows for a plug-in upgrade.
     *
     * @throws CommonException when an upgrade exception occurs during an action.
     */
    public void windowsPreviousWork() throws CommonException {
        // PDB upgrades skip this whole sequence, so neither a pfile nor a service is produced for
        // them.
        if (uc.getWorkOption().isPdbUpgrade()) {
            return;
        }
        //Execute pfile creation and set the database for upgrade on windows
        String duringPfile;
        // Writes the during-upgrade pfile to its standard location; the returned path is what the
        // database is opened with at the end.
        final PFileReplicator replicator = PFileReplicator.newInstance(uc, logger, PFileLocation.getDuringPFileLocation(uc));
        try {
            duringPfile = replicator.createPFile();
        } catch (COM131 | COM109 e) {
            throw AutoUpgException.convertToUpgrade(e);
        }
        logger.info(lang.entxt("PFILE_CREATION", duringPfile));

        //On Windows the service created for Upgraded mode can not be used.
        //The DB has to be stopped, and the upgrade service has to be created again
        DispUtils.stopWindowsService(database, uc, logger, getJob().getJobId(), false);
        // The stop must come before the create, so the new upgrade service replaces the running
        // one before the database is opened through it.
        DispUtils.createWindowsService(database, uc, logger, getJob().getJobId(), false);

        //Database class cannot be reused because the service has changed
        Database database = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());

        // Patching in normal mode opens normally with the new pfile; every other case opens in
        // upgrade mode.
        if (uc.isPatchingInNormalMode()) {
            database.dbOpenNormal(duringPfile);
        } else {
            database.dbOpenForUpgrade(duringPfile);
        }
    }

    /**
     * Reopen the database in normal mode with the during-upgrade pfile.
     *
     */
    public void restartDBInNormalModeAfterUpgradeWithDuringPFile() throws AutoUpgException {
        int retStat;
        String dbName = uc.getSID().toLowerCase();
        // In normal-mode patching the database was never put in upgrade mode, so no restart is
        // needed and the method returns without a status check.
        if (uc.isPatchingInNormalMode()) { //DB is already in normal mode - nothing to do here
            logger.info(lang.entxt("PATCH_OPERATION", dbName));
            logger.info(lang.entxt("PATCH_NOT_CLOSE", dbName));
            return;
        }

        // From here on we know that we are in upgrade mode
        updateMessage(lang.entxt("RESTARTING_DB"));
        // Three paths. A PDB upgrade opens every PDB in the configuration through a fresh target
        // handle. Work options that do not plug in before upgrade reopen the whole database
        // normally from the during-upgrade pfile. Plug-in-before-upgrade opens the PDBs through a
        // fresh target CDB handle.
        if (uc.getWorkOption().isPdbUpgrade()) {
            //Database class cannot be reused because the service has changed
            Database database = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());
            retStat = database.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        } else if (!uc.getWorkOption().pluginBeforeUpgrade()) {
            // The pfile path is the DBUPGRADE directory, the file separator, the DURING_UPGRADE
            // scope prefix and then catctl.ora. It uses the field handle built for the job's own
            // stage.
            String duringUpgradePfile = uc.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
            retStat = database.dbOpenNormal(duringUpgradePfile);
        } else {
            //Database class cannot be reused because the service has changed
            Database database = Database.useTargetCDB(logger, uc, Stage.DBUPGRADE.name());
            retStat = database.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        }
        String msgeng;
        // Any non-zero status from the open call counts as failure and stops the job with UPG1401.
        if (retStat != 0) {
            throw new UPG1401(lang.txt("DBOPEN_FAILED", dbName, ""));
        }
        //Okay, it is open!
        msgeng = lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
        logger.info(msgeng);
    }

    /**
     * For each PDB in target, open the PDB in upgrade mode and import keys.
     *
     * @throws AutoUpgException If something goes wrong within this stage.
     */
    public void openPdbsAndImportKeys() throws AutoUpgException {
        // Each cloned database is handled in turn. The first failure throws, and cloned databases
        // already processed keep their opened state and imported keys.
        logger.info(lang.entxt("START"));

        //PDBs in target need to be open because of TDEImportKey - open them in upgrade
        for (ClonedDB clonedDB : uc.getClonedDBs()) {

            //Add an instance of NonCDBToPDBProperties for CLONE_PDB so we can TDEUtils on ConnectionProvider

            NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                    .job(getJob().getJobId())
                    .logger(logger)
                    .uc(uc)
                    .container(clonedDB.getContainerOrElse(uc))
                    .stage(Stage.CLONEPDB)
                    .build();

            //First, we need the wallet procedures

            new OpenKeyStore(properties, ExecutionEnv.SelectDB.TARGET_CDB).executeStep();

            // Open the PDBs
            Database database = Database.useTarget(logger, uc, Stage.CLONEPDB.name());
            // The open mode follows the patching mode: read-write with logins allowed for
            // normal-mode patching, upgrade mode otherwise. A return of 1 is treated as failure
            // and raises UPG4010 or UPG4012 with its status message set from its own cause text.
            if (uc.isPatchingInNormalMode()) {
                if (database.dbOpenPdbInAnyMode(clonedDB.getName(), DBStatus.OPEN, DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED) == 1) {
                    UPG4010 upg4010 = new UPG4010();
                    upg4010.setStatusErrorMsg(upg4010.getCustomCause(false));
                    throw upg4010;
                }
            } else {
                if (database.dbOpenPdbForUpgrade(clonedDB.getName()) == 1) {
                    UPG4012 upg4012 = new UPG4012();
                    upg4012.setStatusErrorMsg(upg4012.getCustomCause(false));
                    throw upg4012;
                }
            }

            //Import the keys now
            new ImportTDEKeys(properties, false).executeStep();
            // Keys are imported into the opened PDB first, then the key is used and the PDB
            // validated and opened.
            new UseKeyValidateOpen(properties).executeStep();

            //Mark the TDE key import to be skipped when the source is on another system,
            //had TDE in use and was not at least 12.2 at conversion
            boolean tdeInUse = TDEUtils.sourceHasTde(getJob(), properties.getTargetPdbName());
            boolean not122 = !TDEUtils.sourceVersionAtConversionIsMin122(uc);
            // The skip flag is stored against the target PDB name only when all three conditions
            // hold. A cloned database on the same system never gets it.
            if (!clonedDB.isSameSystem() && tdeInUse && not122) {
                saveToConName(properties.getTargetPdbName(), ContextValues.skip_tde_key_import, "YES");
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Close relocate source depending on what was specified via the clone pdb config.
     *
     * @throws AutoUpgException If something goes wrong during the close relocate source stage.
     */
    public void closeRelocateSource() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Only same-system clones whose config asks to close the source are acted on; all others
        // are skipped silently.
        for (ClonedDB clonedDB : uc.getClonedDBs()) {
            if (!clonedDB.isSameSystem()) {
                continue;
            }
            boolean closeSource = clonedDB.isCloseSource();
            if (!closeSource) {
                continue;
            }
            // A non-CDB source first runs the RAC configuration step for upgrade before being shut
            // down.
            if (clonedDB.isNonCDB()) {
                var config = new RACConfigForUpgrade(uc, logger, getJob().getJobId());
                config.executeStep();
            }
            String remoteName = clonedDB.getRemoteDbName();
            // The container name is null when the unplug-relocate source is a non-CDB, and the
            // remote database name otherwise. If that source check yields no value,
            // IllegalStateException is thrown.
            String usableConName = UpgradeUtilities.unplugRelocateSourceIsNonCDB(uc).orElseThrow(IllegalStateException::new) ? null : remoteName;
            logger.infoBoth("DA_CLOSE_RELOCATE_SOURCE", remoteName);
            logger.info(lang.entxt("LOG_TWO_VALUES", remoteName, usableConName));

            // A source-side handle is used here, unlike the other methods, which work on the
            // target.
            Database database = Database.useSource(logger, uc, Stage.DISPATCH.name());
            database.shutDownDatabase(usableConName); // Will shutdown CDB if usableConName null
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public void removeJobContext(ContextValues key) {
        super.removeJobContext(key);
    }
}
