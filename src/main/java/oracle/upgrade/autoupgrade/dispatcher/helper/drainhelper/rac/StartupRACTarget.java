/*
 * Moves the RAC cluster registration of the database to the target home and starts it there.
 * action runs a fixed sequence whose branches depend on three flags in the upgrade config:
 * rolling, RU run and standby deploy. Every srvctl call goes through process with its own UPG
 * error factory; most failures are recorded in the RAC progress and then rethrown, which ends the
 * sequence. Rollback markers (RAC_META_UPGRADE, RAC_IN_TARGET) are added to the job context as
 * steps succeed, so a failure part-way leaves only the markers for the steps that completed.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import oracle.commons.utils.errors.IO102;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3106;
import oracle.upgrade.autoupgrade.utils.errors.UPG3108;
import oracle.upgrade.autoupgrade.utils.errors.UPG3116;
import oracle.upgrade.autoupgrade.utils.errors.UPG3117;
import oracle.upgrade.autoupgrade.utils.errors.UPG3118;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * Brings the RAC database up in the target home:
 * 
 * Stop source RAC database, if not rolling
 * Delete spfile
 * SRVCTL upgrade database (or modify database when running an RU)
 * Update spfile and password file registration
 * SRVCTL enable database
 * shutdown immediate
 * Start up the RAC database
 * OPEN PDBs, if necessary
 */
public class StartupRACTarget extends RACWork {
    private final DispatcherHelper dispatcherHelper;
    /**
     * Field initializers run after the super constructor returns, so targetBin must already be set
     * by RACWork's constructor when this path is built.
     */
    private final String srvctlTargetLocation = targetBin + "srvctl";

    public StartupRACTarget(DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        /*
         * if it's not rolling
         * Stop Source RAC
         */
        if (!this.upgradeConfig.isRacRolling()) {
            stopSourceRACDatabase();
        }
        
        try {
            // A failed spfile deletion (IO102) is only logged as a warning with the job id; the
            // sequence continues with the srvctl registration.
            UpgradeUtilities.deleteSpfile(logger, this.upgradeConfig);
        } catch (IO102 e) {
            logger.warn(lang.entxt("DROP_SPFILE_ERROR", this.job.getJobId())); 
        }

        //optionally RU -- Run SRVCTL modify        
        //Upgrade -- Run SRVCTL upgrade
        if (this.upgradeConfig.isRunRu()) {
            // An RU run only repoints the registered home with srvctl modify, while an upgrade
            // runs srvctl upgrade; both record RAC_META_UPGRADE on success.
            modifyRac();
        } else {
            upgradeRac();
        }

        updateSpfileValue();
        // Uses the target srvctl; outside the restore stage the password file path is translated
        // from source to target locations.
        registerPwdFile(srvctlTargetLocation);
        enableRAC();
        
        /*
         * If Rolling we stop and start as part of callStartRAC
         */
        if (!this.upgradeConfig.isRacRolling()) {
            //only stop here if it is NON-rolling
            shutdownTargetSQLDataBase();
        }
        // In-place upgrade trace: the SQL shutdown, then callStartRAC starts all instances, then
        // the block below stops and starts them again through srvctl. Rolling mode skips both the
        // shutdown and that second cycle.
        callStartRAC();

        // Same condition as the in-place branch of callStartRAC, so the extra stop and start
        // happen only for a non-rolling, non-standby run.
        if (!this.upgradeConfig.getWorkOption().isStandbyDeploy() && !this.upgradeConfig.isRacRolling()) {
            stopRacTarget(srvctlTargetLocation);
            startRacTarget(srvctlTargetLocation);
        }
        openPDBs();
        // Also recorded inside callStartRAC for rolling runs; it is written again here once the
        // PDB step has returned.
        addJobContext(RollBackList.RAC_IN_TARGET.name(), "YES");
    }
    
    /**
     * Startup RAC depending on how the upgrade with or without ADG is done
     * 
     * @throws AutoUpgException If a problem in Dispatcher is found.
     */
    protected void callStartRAC() throws AutoUpgException {
        // Decision table: not standby and not rolling starts all instances; rolling restarts
        // instances one by one regardless of standby; standby without an RU mounts; standby RU
        // without ADG mounts; standby RU with ADG starts open. The rolling test comes first, so a
        // rolling standby deploy never reaches the mount branches.
        boolean isStandbyDeploy = this.upgradeConfig.getWorkOption().isStandbyDeploy();
        if (!isStandbyDeploy && !this.upgradeConfig.isRacRolling()) {
            // Upgrade in Place
            // Start All Instances 
            startRacTarget(srvctlTargetLocation);
            return;
        } else {
            // Standby deploy or rolling
            if (this.upgradeConfig.isRacRolling()) {
                // If is rolling, stop and start the instances one by one
                stopStartRACInstancesOneByOne(srvctlTargetLocation);
                // Written here so the rollback marker exists as soon as the rolling restart has
                // finished.
                addJobContext(RollBackList.RAC_IN_TARGET.name(), "YES");
                return;
            }
            // If not running an RU
            if (!this.upgradeConfig.isRunRu()) {
                // Open in mount state
                startRacMountTarget(srvctlTargetLocation);
                return;
            }
            
            //only if running an RU
            if (!this.upgradeConfig.isActiveDataGuard()) {
                //not working with ADG 
                startRacMountTarget(srvctlTargetLocation);
                return;
            } else {
                //running with ADG
                startRacTarget(srvctlTargetLocation);
                return;
            }
        }
    }

    /**
     * Open target PDBs. 
     * Does nothing for non-CDBs, distributed upgrades and standby deploys.
     */
    protected void openPDBs() {
        //no need for PDBs
        if (!this.upgradeConfig.isCdb()) {
            /*
             * NO PDB involved.
             * No need to go further.
             */
            return;
        }
        // Checked before the standby test; a distributed upgrade logs that PDBs wait for the
        // PDBSUPG stage.
        if(UpgradeUtilities.isDistributedUpgrade(this.upgradeConfig)) {
            //PDBs are not started here in a distributed upgrade.
            logger.info(lang.entxt("NOT_START_RAC_PDB", Stage.PDBSUPG.name()));
            return;
        }
        
        if (this.upgradeConfig.getWorkOption().isStandbyDeploy()) {
            /*
             * PDBs are not opened in standby deploy.
             */
            return;
        }

        // Reached only for a CDB that is neither a distributed upgrade nor a standby deploy.
        startPDBsTarget(srvctlTargetLocation);
    }

    /**
     * Stop a source Oracle RAC Database.
     * Only when not running an RU (or when patching in upgrade mode) and the
     * local node's spfile is not an absolute file path.
     * 
     * @throws AutoUpgException
     */
    void stopSourceRACDatabase() throws AutoUpgException {
        logger.info(lang.entxt("START")); 
        // Runs when no RU is involved or the patch runs in upgrade mode, and only if the local
        // node's spfile value does not start with "/". For example, an RU run not in upgrade mode
        // never shuts down here, and a local spfile of "/u01/spfile.ora" also skips the shutdown.
        if ((!this.dispatcherHelper.getUc().isRunRu() || this.dispatcherHelper.getUc().isPatchingInUpgradeMode())
                && !this.dispatcherHelper.getUc()
                .getRACInfo()
                .getLocalNode(this.dispatcherHelper.getUc())
                .getSpfile()
                .startsWith("/")) { 
            logger.info(lang.entxt("RAC_COMMAND", "SRVCTL shutdown"));             
            // The shutdown goes through RACStatic with the source selected, not through this
            // class's srvctl helpers.
            RACStatic.shutdownRACDatabase(this.dispatcherHelper, ExecutionEnv.SelectDB.SOURCE);
        }
        logger.info(lang.entxt("END"));         
    }


    public void patchingFinalSteps() throws AutoUpgException {
        logger.info(lang.entxt("START")); //$NON-NLS-1$
        // For patching, the only final step is re-registering the spfile with the target srvctl.
        updateSpfileValue();
        logger.info(lang.entxt("STOP")); //$NON-NLS-1$
    }

    void updateSpfileValue() throws AutoUpgException {
        logger.info(lang.entxt("START")); //$NON-NLS-1$
        // The full spfile path is resolved from the upgrade config; an ASM location is left as
        // already registered and no srvctl call is made.
        String spfile = SpFileUtils.getSpFileFullPath(dispatcherHelper.getUc(), logger);
        boolean fileIsUnderAsm = SpFileUtils.fileIsUnderASM(spfile);
        logger.info("fileIsUnderAsm " + fileIsUnderAsm);
        if (fileIsUnderAsm) {
            logger.info(lang.entxt("RAC_C_M1", spfile)); //$NON-NLS-1$
            return;
        }
        List<String> commands = new ArrayList<>(
                Arrays.asList(srvctlTargetLocation, "modify", "database", strDB, dispatcherHelper.getUc().getDbName(), "-p",
                        spfile));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            // Runs srvctl modify database -p with the resolved spfile; a failure is written as a
            // UPG3116 status error, logged and rethrown unchanged.
            process(commands, "", UPG3116::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3116.CAUSE"));
            logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("END")); //$NON-NLS-1$

    }

    /**
     * This method must update the PWFILE location based on all the changes.
     * 1) It always start checking what is written in the OCR.
     * 2) if the orignal location is on ASM, do nothing.
     * 3) The new location must be calculated based on if is source or target.
     *  3.1) if source, replace target strings with source strings.
     *  3.2) If target, replace source strings with target strings.
     * @param command the srvctl executable
     * @throws AutoUpgException
     */
    void registerPwdFile(String command) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        UpgradeConfig uc = this.dispatcherHelper.getUc();
        // Only a password file that the RAC info already holds is re-registered; with none present
        // the method ends without running srvctl.
        boolean isPwFileNotRegistered = !uc.getRACInfo().getPwFile().isPresent();
        logger.info(lang.entxt("LOG_ONE_VALUE", isPwFileNotRegistered));

        if (isPwFileNotRegistered) {
            /*
             * It was not initially registered and we don't care
             */
            logger.info(lang.entxt("STOP"));        
            return;
        }
        
        String pwFileOrig = uc.getRACInfo().getPwFile().get();
        //we do care because the database was actually registered and we read that.
        boolean isASM = SpFileUtils.fileIsUnderASM(pwFileOrig);
        logger.info(lang.entxt("LOG_ONE_VALUE", isASM));
        if (isASM) {
            //the file is initially on ASM, so we don't care.
            logger.info(lang.entxt("STOP"));
            return;
        }
        
        String pwFile;
        String pwFileNew;
        // The cast assumes the job is an UpgradeJob; any other job type fails here with a
        // ClassCastException.
        if (((UpgradeJob) this.job).getStage() == Stage.GRPRESTORE) {
            //during restore we need to perform the opposite translation
            pwFile = pwFileOrig.replace(uc.getTargetOracleBaseConfig(), uc.getSourceOracleBaseConfig());
            pwFileNew = pwFile.replace(uc.getTargetHome(), uc.getSourceHome());
        } else {
            // Example: source home /a/19 and target home /b/23 turn a registered /a/19/dbs/orapw
            // into /b/23/dbs/orapw. A path that contains neither the base nor the home stays
            // unchanged.
            pwFile = pwFileOrig.replace(uc.getSourceOracleBaseConfig(), uc.getTargetOracleBaseConfig());
            pwFileNew = pwFile.replace(uc.getSourceHome(), uc.getTargetHome());
        }
        logger.info(lang.entxt("LOG_THREE_VALUES", pwFileOrig, pwFile, pwFileNew));
        File pwFileExist = new File(pwFileNew);
        boolean isPwFileNotPresent = !pwFileExist.exists();
        logger.info(lang.entxt("LOG_ONE_VALUE", isPwFileNotPresent));
        // If the translated file is missing on disk, registration is skipped without error and the
        // old path stays in the registration.
        if (isPwFileNotPresent) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        List<String> commands = new ArrayList<>(
                Arrays.asList(
                        command, 
                        "modify", 
                        "database", 
                        strDB, 
                        uc.getDbName(), 
                        "-pwfile", 
                        pwFileNew));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            // A failed modify is written as a UPG3118 status error, logged and rethrown, which
            // stops action before the database is enabled.
            process(commands, "", UPG3118::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3118.CAUSE"));
            logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("STOP"));        
    }

    void upgradeRac() throws AutoUpgException {
        logger.info(lang.entxt("START")); //$NON-NLS-1$
        // Case-insensitive match for srvctl output saying the database has already been upgraded;
        // it is handed to process with the UPG3106 factory.
        Pattern pattern = Pattern.compile(".*has\\salready\\sbeen\\supgraded.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>
        (
                Arrays.asList(
                        srvctlTargetLocation, 
                        "upgrade", 
                        "database", 
                        strDB, 
                        dispatcherHelper.getUc().getDbName(),
                        "-oraclehome",
                        dispatcherHelper.getUc().getTargetHome()
                        )
            );

        //srvctl upgrade database -d orcl -oraclehome path_to_oracle_home
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("UPGRADE_RAC"));        
            process(commands, "", UPG3106::new, pattern);
            // Added only after process returns, so the rollback marker means the registration in
            // the target home succeeded.
            addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3106.CAUSE"));          
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3106.CAUSE"));                   
            logger.errorBoth(e.getMessage(), e);
            throw e;
        }   
        logger.info(lang.entxt("END")); //$NON-NLS-1$
    }

    void modifyRac() throws AutoUpgException {
        logger.info(lang.entxt("START")); 
        Pattern pattern = Pattern.compile("", Pattern.CASE_INSENSITIVE); 
        List<String> commands = new ArrayList<>
        (
                Arrays.asList(
                        srvctlTargetLocation, 
                        "modify", 
                        "database", 
                        strDB, 
                        dispatcherHelper.getUc().getDbName(),
                        "-oraclehome",
                        dispatcherHelper.getUc().getTargetHome()
                        )
            );

        logger.info(lang.entxt("RAC_COMMAND", commands));         
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("MODIFY_RAC_HOME"));                   
            // Progress is first set to 1 with the home-modify message; on failure it drops to 0
            // and the UPG3117 cause is recorded before the rethrow.
            process(commands, "", UPG3117::new, pattern);
            addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3117.CAUSE"));          
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3117.CAUSE"));                   
            logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("END"));
    }

    void enableRAC() throws AutoUpgException {
        logger.info(lang.entxt("START")); 
        // Case-insensitive match for srvctl output saying the database is already enabled.
        Pattern pattern = Pattern.compile(".*is\\salready\\senabled.*", Pattern.CASE_INSENSITIVE); 
        List<String> commands = new ArrayList<>
            (
                Arrays.asList(
                        srvctlTargetLocation, 
                        "enable", 
                        "database", 
                        strDB, 
                        dispatcherHelper.getUc().getDbName()
                        )
            );

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC"));
            // Unlike the other calls this one passes an extra true flag to process; failures are
            // recorded as UPG3108 and rethrown.
            process(commands, "", UPG3108::new, pattern, true);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3108.CAUSE"));          
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3108.CAUSE"));                   
            logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("END")); 
    }

    /**
     * Sleeps for one minute, ignoring any interruption.
     */
    void sleepAMinute() {
        try {
            TimeUnit.MINUTES.sleep(1);
        } catch (Exception e) {
        }
    }

    /**
     * Looks to see if the node list returned by srvctl has all nodes in the 'not running'
     * state; otherwise stops the target RAC.
     * 
     * @throws AutoUpgException if srvctl fails, or if we found errors.
     */
    void isAllStopped() throws AutoUpgException {
        // The target is stopped whenever any node is still running or the cluster reports a
        // partial startup or stop, so a later start begins from a fully stopped state.
        if (!isRacStopInAllNodes(srvctlTargetLocation,true) || isPartialStartupStop(srvctlTargetLocation,true)) {
            // if the RAC in target is not safe to start, we stop it.
            stopRacTarget(srvctlTargetLocation);
        }
    }    
}
