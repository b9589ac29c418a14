/*
 * Runs the system-update stage that follows a deploy. prepareSteps fills a FIFO queue with steps
 * built by the factory, picked from the configuration: CDB, in-place work, Windows legacy method,
 * PDB parameter file and Windows credential. executeStage then drains the queue in order,
 * persisting progress and logging each step's details. A failing step does not halt the run, and
 * the first AutoUpgException is rethrown once all steps have run. executeNormalModeSteps runs a
 * similar sequence directly, without the queue, and stopNow raises a flag the loop checks after
 * each step.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.sysupdates.steps.SysUpdatesStepFactory;
import oracle.upgrade.autoupgrade.sysupdates.steps.SysUpdstesStepsEnum;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Run the Deploy SystemUpdates steps
 *
 */
public class DeploySystemUpdates extends BackBone implements AutoUpgAction {


    /**
     * Volatile so that a flag set by stopNow from another thread is seen by the step loop in
     * executeStage.
     */
    private volatile boolean stop = false;

    protected final UpgLogger stageLogger;
    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    /**
     * Steps run in insertion order, so the order of adds in prepareSteps and prepareUpgradeSteps
     * is the execution order.
     */
    protected final Queue<PostUpgradeStep> queue = new LinkedList<>();

    protected final SysUpdatesStepFactory factory;


    /**
     * Constructor
     *
     * @param uc     Upgrade Configuration
     * @param logger Stage Logger
     */
    public DeploySystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);

        this.uc = uc;

        // The stage gets its own appender, a .log file named after the SYSUPDATES_DIR value inside
        // that directory's path, while sharing the caller's local and incident loggers.
        this.stageLogger = new UpgLoggerBuilder(uc.path(UpgradeDirectory.SYSUPDATES_DIR.name())).newAppender(UpgradeDirectory.SYSUPDATES_DIR.val() + ".log")
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .create();


        // Built after stageLogger because the factory takes it, and after super(jobId) so that
        // getJob() is available.
        this.factory = new SysUpdatesStepFactory(uc, stageLogger, getJob());
    }

    /**
     * Takes a ready logger and factory instead of creating a new appender; UpgradeSystemUpdates
     * passes its factory through here.
     */
    protected DeploySystemUpdates(UpgradeConfig uc, UpgLogger stageLogger, int jobId, SysUpdatesStepFactory sysUpdatesStepFactory) {
        super(jobId);
        this.uc = uc;
        this.stageLogger = stageLogger;
        this.factory = sysUpdatesStepFactory;
    }


    /**
     * Add PostUpgradeStep into a queue according to the job is stages
     */
    protected void prepareSteps() {


        // Queued unconditionally, so the RAC setup step is always first and totalSteps is at least
        // 1 here.
        queue.add(factory.create(SysUpdstesStepsEnum.AFTER_UPGRADE_RAC_SETUP));

        if (includePdbValidation()) {
            queue.add(factory.create(SysUpdstesStepsEnum.VALIDATE_PDB_STATUS));

            // The parameter step is added only alongside PDB validation and only when an
            // after-upgrade pfile is set, i.e. the value is not "N/A" in any letter case.
            if(!uc.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
                queue.add(factory.create(SysUpdstesStepsEnum.SET_PDB_SPECIFIC_PARAMS));
            }
        }

        prepareUpgradeSteps();
    }

    protected void prepareUpgradeSteps() {
        stageLogger.info(lang.entxt("START"));

        // Returns before the STOP message, so a standby deploy logs only START here.
        if (uc.getWorkOption().isStandbyDeploy()) {
            // No further steps for a standby deploy
            return;
        }

        /*
         * Patching in normal mode with RAC adds no further steps
         */
        if (uc.isPatchingInNormalModeWithRac()) {
            stageLogger.info(lang.entxt("STOP"));
            return;
        }

        // On Windows in-place legacy upgrades the database is shut down before its service is
        // removed, and credential removal is queued whenever a credential is configured,
        // independent of the in-place check.
        if (Utilities.isWindows()) {
            if (uc.getWorkOption().isInPlaceUpgrade()) {
                // for windows legacy, we need to stop the service and remove it
                if (Utilities.isWinLegacyMethod(uc)) {
                    queue.add(factory.create(SysUpdstesStepsEnum.DB_SHUTDOWN));
                    queue.add(factory.create(SysUpdstesStepsEnum.WINDOWS_SERVICE_REMOVAL));
                }
            }
            if(!uc.getWinCredential().equalsIgnoreCase("N/A")) {
                queue.add(factory.create(SysUpdstesStepsEnum.WINDOWS_CREDENTIALS_REMOVAL));
            }
        }

        stageLogger.info(lang.entxt("STOP"));
    }


    /**
     * Unlike the queued path, each step runs as soon as it is chosen, so an exception from any
     * step stops the remaining ones and propagates. The RAC setup step is not run here, and PDB
     * validation depends only on the upgrade not being distributed.
     */
    protected void executeNormalModeSteps() throws CommonException {
        stageLogger.info(lang.entxt("START"));

        // Validate the PDBs unless the upgrade is distributed
        if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
            stageLogger.info(lang.entxt("BEGIN") + "ValidatePdbStatus");
            factory.create(SysUpdstesStepsEnum.VALIDATE_PDB_STATUS).executeStep();
            stageLogger.info(lang.entxt("END") + "ValidatePdbStatus");

            if(!uc.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
                factory.create(SysUpdstesStepsEnum.SET_PDB_SPECIFIC_PARAMS).executeStep();
            }
        }

        if (Utilities.isWindows()) {
            if (uc.getWorkOption().isInPlaceUpgrade()) {
                // for Windows legacy, we need to stop the service and remove it
                if (Utilities.isWinLegacyMethod(uc)) {
                    stageLogger.info(lang.entxt("BEGIN") + "DBShutdown");
                    factory.create(SysUpdstesStepsEnum.DB_SHUTDOWN).executeStep();
                    stageLogger.info(lang.entxt("END") + "DBShutdown");

                    stageLogger.info(lang.entxt("BEGIN") + "WindowsServiceRemoval");
                    factory.create(SysUpdstesStepsEnum.WINDOWS_SERVICE_REMOVAL).executeStep();
                    stageLogger.info(lang.entxt("END") + "WindowsServiceRemoval");
                }
            }
            if(!uc.getWinCredential().equalsIgnoreCase("N/A")) {
                stageLogger.info(lang.entxt("BEGIN") + "WindowsCredentialsFileRemoval");
                factory.create(SysUpdstesStepsEnum.WINDOWS_CREDENTIALS_REMOVAL).executeStep();
                stageLogger.info(lang.entxt("END") + "WindowsCredentialsFileRemoval");
            }
        }
        stageLogger.info(lang.entxt("STOP"));
    }


    /*
     * Execute the step
     */
    @Override
    public boolean executeStage() throws CommonException {

        //
        // Persist the progress
        final SimpleState state = SimpleState.newInstance();
        // Progress is stored under the container name: CDB$ROOT for a CDB, otherwise the SID.
        final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        saveToConName(conName, ContextValues.progress_sysupdates, state);
        // Marks the stage as started (1%) before any step is prepared.
        state.updateProgress(1);

        //
        // Prepare the steps to execute according to upgrade settings
        prepareSteps();

        //
        // Only the first exception is rethrown
        stageLogger.info(lang.entxt("START"));

        // Captured before the loop because the queue shrinks as steps are removed.
        final int totalSteps = queue.size();
        stageLogger.info(lang.entxt("AUSU_M1", totalSteps));

        int index = 1;
        int progressPercentage;
        AutoUpgException firstException = null;

        List<PostUpgradeStep> stepList = new ArrayList<>();


        while (!queue.isEmpty()) {
            // Index starts at 1, so with 3 steps the values are 33, 66 and 100, and the last step
            // always reports 100.
            progressPercentage = index * 100 / totalSteps;

            PostUpgradeStep currentStageRunning = queue.remove(); // Get the next

            // Executed steps are kept for the combined details logged after the loop.
            stepList.add(currentStageRunning);

            String stepName = UpgradeUtilities.getClassName(currentStageRunning.getClass());

            // Post-increment logs the current position, then advances index for the next
            // percentage.
            stageLogger.info(lang.entxt("AUSU_M2", index++, totalSteps, stepName));
            try {

                updateMessage(currentStageRunning.getMessage());
                currentStageRunning.executeStep();
                stageLogger.info(currentStageRunning.getENDetails(), currentStageRunning.getDetails());
                // The abort is checked only after the current step has finished, so a running step
                // is never cut short.
                if (stop) {
                    throw new UserAbortRequest();
                }
            } catch (AutoUpgException e) {
                stageLogger.error(e.getMessage(), e);
                // Later failures are only logged; the first one is the one rethrown.
                if (firstException == null) firstException = e;
            }
            // Progress advances even when the step failed.
            state.updateProgress(progressPercentage);

        }

        if (firstException == null) {
            writeStatusSuccess();
        }

        if (firstException != null) {
            // On failure the combined details go out at error level and the logger is stopped
            // before rethrowing, so the success path's STOP message is not written.
            stageLogger.error(getENDetails(stepList), getDetails(stepList));
            stageLogger.stopStageLogger();
            throw firstException;
        }


        stageLogger.info(getENDetails(stepList), getDetails(stepList));
        stageLogger.info(lang.entxt("STOP"));

        // Stop logging
        stageLogger.stopStageLogger();

        return true;
    }


    /**
     * Joins every step's getENDetails text, each followed by two newlines so the steps are
     * separated by a blank line.
     */
    private String getENDetails(List<PostUpgradeStep> steps) {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : steps) {
            details.append(step.getENDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }

        return details.toString();

    }


    private String getDetails(List<PostUpgradeStep> steps) {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : steps) {
            details.append(step.getDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }

        return details.toString();
    }

    /**
     * @return true, if the pdb validation needs to be included. By default turned off in the stage DRAIN
     */
    boolean includePdbValidation() {
        // Validation is included only when all of these hold: not a standby deploy, a CDB,
        // in-place work, no proactive fixups, and a job stage other than DRAIN.
        boolean isNotStageDrain = ((UpgradeJob) this.getJob()).getStage() != Stage.DRAIN;
        boolean noProactiveFixups = !Utilities.isProactiveFixups(this.uc);
        boolean isStandbyDeploy = uc.getWorkOption().isStandbyDeploy();
        return !isStandbyDeploy && uc.isCdb() && uc.getWorkOption().isInPlaceUpgrade() && noProactiveFixups && isNotStageDrain;
    }

    protected void writeStatusSuccess() {
        stageLogger.info(lang.entxt("START"));
        // progress is inherited from BackBone.
        this.progress.updateProgressStatusSuccess();
        stageLogger.info(lang.entxt("STOP"));
    }


    @Override
    public void stopNow() {
        // Only sets the flag; the step in progress is not interrupted.
        stageLogger.info(lang.entxt("AUSU_M3"));
        this.stop = true;
    }


}
