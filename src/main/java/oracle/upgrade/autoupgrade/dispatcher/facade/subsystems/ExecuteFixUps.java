/*
 * Each run goes through the same order: a progress state is saved for the container and set to
 * 10%, and the pre or post pair of controllers is built for the stage. The fixups then run and are
 * reported, progress moves to 70%, and the checks run again and are reported before the end at
 * 100%. The two controller fields and the stop flag are volatile because stopNow can be called
 * from another thread while executeStage runs. A stop that arrives before the controllers exist is
 * held in the flag and passed on to them once they are built.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.helpers.StageUtilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.FixUpsController;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the fixups of the PREFIXUPS or POSTFIXUPS stage, then the checks again to
 * see what the fixups solved, and writes the reports of both.
 */
public class ExecuteFixUps extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    /**
     * Null until executeStage builds them for the stage, which is why stopNow tests each one for
     * null before calling it.
     */
    private volatile FixUpsController<UpgradeConfig, Stage, ContextValues, UpgradeJob> fixUpsController;
    private volatile ChecksController<UpgradeConfig, Stage, ContextValues, UpgradeJob> checksController;
    /**
     * Set by stopNow and read in executeStage right after the controllers are built, so a stop
     * that came too early to reach them is still honoured.
     */
    private volatile boolean stop = false;

    /**
     * @param uc     configuration of the job
     * @param jobId  job id
     * @param logger job logger
     * @param stage  PREFIXUPS or POSTFIXUPS
     */
    public ExecuteFixUps(UpgradeConfig uc, int jobId, UpgLogger logger, Stage stage) {
        super(jobId);
        // Only these two stages have matching controller factories and report assistants, so any
        // other stage is refused at construction.
        if (stage != Stage.PREFIXUPS && stage != Stage.POSTFIXUPS) {
            throw new IllegalArgumentException(stage.name());
        }
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        final SimpleState state = SimpleState.newInstance();
        // In a CDB the stage's progress is kept under CDB$ROOT, otherwise under the database SID.
        final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        saveToConName(conName, stage == Stage.PREFIXUPS ? ContextValues.progress_prefixups
                : ContextValues.progress_postfixups, state);
        // The progress marks are fixed: 10 once the state is saved, 70 after the fixups and their
        // reports, 100 at the end.
        state.updateProgress(10);

        final StateUtils dbiUtils = StateUtils.newInstance(getJob(), uc, stage, logger);
        if (stage == Stage.PREFIXUPS) {
            fixUpsController = FixUpsController.newPreInstance(uc, getJob(), dbiUtils, logger);
            checksController = ChecksController.newPreFxInstance(uc, getJob(), dbiUtils, logger);
        } else {
            fixUpsController = FixUpsController.newPostInstance(uc, getJob(), dbiUtils, logger);
            checksController = ChecksController.newPostFxInstance(uc, getJob(), dbiUtils, logger);
        }
        // Covers the window where stopNow ran while the fields were still null and so reached no
        // controller; the flag hands that stop on here.
        if (stop) {
            fixUpsController.stopNow();
            checksController.stopNow();
        }

        // Run all the fixups of the list, then the checks that follow the fixups
        fixUpsController.executeFixUps();
        // The fixup reports are written before the checks run again, so they show the fixup
        // results on their own.
        generateFixupReports();
        state.updateProgress(70);

        checksController.executeChecksAfterFixUps();
        generateCheckReports();

        // The PDBs are left open the way the next stages expect them
        if (stage == Stage.PREFIXUPS && uc.isCdb()) {
            DBUtils.openPDBsInFinalMode(uc, stage, logger);
        }

        // Report any fixups that failed at runtime
        StageUtilities.evaluateFixupsForRuntimeFailures(fixUpsController, logger);
        state.updateProgress(100);
        logger.info(lang.entxt("END"));
        return true;
    }

    private void generateFixupReports() {
        // With no steady data or no results there is nothing to build a report from, so the step
        // is skipped without error.
        if (fixUpsController.getSteadyData() == null || fixUpsController.getFixUpsResults() == null) {
            return;
        }
        try {
            final ReportAssistant<UpgradeConfig, Stage> assistant = stage == Stage.PREFIXUPS
                    ? ReportAssistant.newPreFixUpsAssistant(fixUpsController.getSteadyData(),
                    fixUpsController.getFixUpsResults(), uc, logger)
                    : ReportAssistant.newPostFixUpsAssistant(fixUpsController.getSteadyData(),
                    fixUpsController.getFixUpsResults(), uc, logger);
            assistant.createFixUpsReports();
        } catch (Exception e) {
            // A report that cannot be written is logged as a warning and not rethrown, so it does
            // not fail the stage.
            logger.warn(e.getMessage(), e);
        }
    }

    private void generateCheckReports() {
        // The check reports use the checks controller's own data and results, behind the same null
        // guard as the fixup reports.
        if (checksController.getSteadyData() == null || checksController.getResults() == null) {
            return;
        }
        try {
            final ReportAssistant<UpgradeConfig, Stage> assistant = stage == Stage.PREFIXUPS
                    ? ReportAssistant.newPreFixUpsAssistant(checksController.getSteadyData(),
                    checksController.getResults(), uc, logger)
                    : ReportAssistant.newPostFixUpsAssistant(checksController.getSteadyData(),
                    checksController.getResults(), uc, logger);
            assistant.createFixUpsCheckReports();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    @Override
    public void stopNow() {
        // The flag is set before the controllers are touched, so a call that finds them still null
        // is picked up later by executeStage.
        stop = true;
        if (checksController != null) {
            checksController.stopNow();
        }
        if (fixUpsController != null) {
            fixUpsController.stopNow();
        }
    }
}
