/*
 * Runs the checks of a PRECHECKS or POSTCHECKS stage and writes their reports; the constructor
 * rejects any other stage. executeStage records progress under the root container, builds a pre or
 * post ChecksController over a StateUtils for the stage, and can open the PDB seed read-write
 * before running the checks. Reports are written in a finally block, so a run that throws still
 * gets them. stopNow sets a flag and forwards to the controller, and executeStage re-checks the
 * flag once the controller exists.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.util.List;
import java.util.Map;

import oracle.commons.helpers.StageUtilities;
import oracle.commons.utils.errors.COM130;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the checks of the PRECHECKS or POSTCHECKS stage and writes their reports
 */
public class ExecuteChecks extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    private volatile ChecksController<UpgradeConfig, Stage, ContextValues, UpgradeJob> controller;
    private volatile boolean stop = false;

    /**
     * @param uc     configuration of the job
     * @param jobId  job id
     * @param logger job logger
     * @param stage  PRECHECKS or POSTCHECKS
     */
    public ExecuteChecks(UpgradeConfig uc, int jobId, UpgLogger logger, Stage stage) {
        super(jobId);
        if (stage != Stage.PRECHECKS && stage != Stage.POSTCHECKS) {
            // A null stage also lands here and fails on name() with a NullPointerException.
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
        // For a CDB progress is kept under the root container, for a non-CDB under the SID.
        final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        saveToConName(conName, stage == Stage.PRECHECKS ? ContextValues.progress_prechecks
                : ContextValues.progress_postchecks, state);
        // 5 percent marks the start of setup, before the controller is built.
        state.updateProgress(5);

        final StateUtils dbiUtils = StateUtils.newInstance(getJob(), uc, stage, logger);
        // Only PRECHECKS writes the parameter files; any failure there becomes COM130 before a
        // controller exists.
        if (stage == Stage.PRECHECKS) {
            // The checks read the parameter files of the database
            try {
                StageUtilities.generatePFiles(uc, logger);
            } catch (Exception e) {
                throw new COM130(e);
            }
            controller = ChecksController.newPreInstance(uc, getJob(), dbiUtils, logger);
        } else {
            controller = ChecksController.newPostInstance(uc, getJob(), dbiUtils, logger);
        }
        // A stop that came before the controller existed only set the flag; forwarding it here
        // makes it reach the controller.
        if (stop) {
            controller.stopNow();
        }

        try {
            if (uc.isIncludePDBSeed()) {
                Database.useSmartDB(logger, uc, stage).setPdbSeedReadWrite();
            }
            final boolean result = controller.executeChecks();
            // 100 percent is set only when executeChecks returns; an exception skips it but still
            // reaches the finally block.
            state.updateProgress(100);
            logger.info(lang.entxt("END"));
            return result;
        } finally {
            generateReports();
        }
    }

    /**
     * Writes the reports of the checks run; a failure here only logs a warning
     */
    private void generateReports() {
        // Returns quietly when no controller was built, as when writing the parameter files
        // failed, or when the checks left no data or results.
        if (controller == null || controller.getSteadyData() == null || controller.getResults() == null) {
            return;
        }
        final SteadyData<UpgradeConfig, Stage> steadyData = controller.getSteadyData();
        final Map<String, List<CheckResult<Stage>>> results = controller.getResults();
        try {
            final ReportAssistant<UpgradeConfig, Stage> assistant = stage == Stage.PRECHECKS
                    ? ReportAssistant.newPreChecksAssistant(steadyData, results, uc, logger)
                    : ReportAssistant.newPostChecksAssistant(steadyData, results, uc, logger);
            assistant.createChecksExecutionReports();
        } catch (Exception e) {
            // Any exception is only logged, so writing reports from the finally block never
            // replaces the stage's result or its exception.
            logger.warn(e.getMessage(), e);
        }
    }

    @Override
    public void stopNow() {
        // The flag is set first, so a controller not yet assigned still gets the stop in
        // executeStage.
        stop = true;
        if (controller != null) {
            controller.stopNow();
        }
    }
}
