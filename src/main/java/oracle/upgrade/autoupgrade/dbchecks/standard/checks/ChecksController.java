/*
 * Runs the database checks of one stage through DBUpgradeInspector and keeps the results for each
 * container. executeChecks first reuses or builds SteadyData and loads the configured check list
 * into the context with CheckListManager. It then runs the checks, writes a CFG report and loads
 * that report back as the containers' fix-up lists, which is skipped for fix-up stages. After that
 * it raises any check that failed to run, evaluates blockers and updates progress.
 * executeChecksAfterFixUps always rebuilds SteadyData, reruns the checks and records the
 * successful_fixups time only when nothing blocks. stopNow may come from another thread: it sets a
 * volatile flag that is checked between steps and forwards the stop to the SteadyData and
 * inspector in use.
 */
package oracle.upgrade.autoupgrade.dbchecks.standard.checks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.boot.StageMapper;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM113;
import oracle.commons.utils.errors.COM114;
import oracle.commons.utils.errors.COM115;
import oracle.commons.utils.errors.COM119;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dbchecks.standard.FxHelper;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.reports.Format;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * Perform database checks and save the results
 * 
 * @param <CONFIG>  DeployConfig or MigrateConfig
 * @param <STAGE> DeployJobStage or MigrateJobStage
 * @param <JOB>     DeployJob or MigrateJob
 * @param <CONTEXT> DeployJobContext or MigrateJobContext
 */
public class ChecksController<
    CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends
    CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable {

    private final CONFIG config;
    /**
     * Null until loadDatabaseInformation or updateSteadyData sets it; runChecks and the CFG report
     * both read it.
     */
    private SteadyData<CONFIG, STAGE> steadyData = null;
    /**
     * Null until runChecks builds it, and replaced on each run. reportChecksWithErrors and
     * execErrorFile therefore refer to the latest run, and runChecks must come before
     * reportChecksWithErrors.
     */
    private DBUpgradeInspector<CONFIG, STAGE, CONTEXT, JOB> dbUpgradeInspector = null;
    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
    private final STAGE stage;
    /**
     * Insertion-ordered and filled with putAll, so a second run replaces a container's list rather
     * than appending to it.
     */
    private final Map<String, List<CheckResult<STAGE>>> results;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Written by stopNow and read on the thread running the checks, hence volatile.
     */
    private volatile boolean interrupted = false;

    /**
     * The stage passed here drives which checks run and where reports go, but blocker evaluation
     * and the runtime-error message read the job's own stage instead.
     */
    public ChecksController(JOB job, CONFIG config, STAGE stage,
                            IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, UpgLogger logger) {
        super(job, logger);
        this.logger = Objects.requireNonNull(logger);
        this.config = (CONFIG) Objects.requireNonNull(config);
        this.stage = stage;
        this.results = new LinkedHashMap<>();
        this.dbiUtils = dbiUtils;
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPreFxInstance(CONFIG config, JOB job,
                                                                   IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                                                                   UpgLogger logger) {
        // Each factory differs only in the common stage it fixes for the controller: prefix-ups
        // here, then postfix-ups, prechecks and postchecks.
        return new ChecksController<>(job, config, StageMapper.getCommonStage(
            StageMapper.CommonStage.PREFIXUPS), dbiUtils, logger);
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPostFxInstance(CONFIG config, JOB job,
                                                                    IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                                                                    UpgLogger logger) {
        return new ChecksController<>(job, config, StageMapper.getCommonStage(
            StageMapper.CommonStage.POSTFIXUPS), dbiUtils, logger);
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPreInstance(CONFIG config, JOB job,
                                                                 IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                                                                 UpgLogger logger) {
        return new ChecksController<>(job, config, StageMapper.getCommonStage(
            StageMapper.CommonStage.PRECHECKS), dbiUtils, logger);
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPostInstance(CONFIG config, JOB job,
                                                                  IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                                                                  UpgLogger logger) {
        return new ChecksController<>(job, config, StageMapper.getCommonStage(
            StageMapper.CommonStage.POSTCHECKS), dbiUtils, logger);
    }

    /**
     * Method will run the full set of checks for the given stage registered in
     * the List of SteadyData elements; Each database will have its own list of
     * associated checks.
     *
     * @return true when no blocking checks were found
     * @throws CommonException  when the checks cannot be run or report blockers
     * @throws JobAbortRequest  when the execution was stopped
     */
    public boolean executeChecks() throws CommonException, JobAbortRequest {
        logger.info(lang.entxt("START"));
        loadDatabaseInformation();
        // Checked after loading so a stop issued while SteadyData was built aborts before any
        // check runs.
        if (interrupted) throw new JobAbortRequest();
        convertCheckListToMap();

        try {
            logger.info(lang.entxt("EXECUTING_CHECKS", config.getSid()));
            updateMessage(lang.txt("EXECUTING_CHECKS_MSG"));
            results.putAll(runChecks());
            logger.info(lang.entxt("FINISHED_CHECKS", config.getSid()));
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
            updateProgressStatus(e.getMessage());
            return false;
        }
        if (interrupted) throw new JobAbortRequest();
        // The report and check list are produced before runtime errors are raised, so a COM115
        // from the next step still leaves them written.
        updateCheckListMap(results);
        reportChecksWithErrors();
        // In deploy mode a blocker throws COM114 here; otherwise the message comes back and makes
        // the result false.
        String blockers = evaluateBlockerChecks(results).orElse(null);

        updateProgressStatus(blockers);
        logger.info(lang.entxt("END"));
        return blockers == null;
    }

    public void executeChecksAfterFixUps() throws CommonException, JobAbortRequest {
        logger.info(lang.entxt("START"));
        updateMessage(lang.entxt("CC_MR1"));
        // Unlike executeChecks, SteadyData is always rebuilt here instead of reused from the
        // context, and no check list is loaded or regenerated.
        updateSteadyData();
        try {
            logger.info(lang.entxt("EXECUTING_CHECKS_MR1", config.getSid()));
            updateMessage(lang.txt("EXECUTING_CHECKS_MR1_MSG"));
            results.putAll(runChecks());
            logger.info(lang.entxt("EXECUTING_CHECKS_MR1", config.getSid()));
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
            // Returns without updating progress or recording success.
            return;
        }
        if (interrupted) throw new JobAbortRequest();
        reportChecksWithErrors();
        Optional<String> blockers = evaluateBlockerChecks(results);
        // Without blockers the current UTC date is saved as successful_fixups; in deploy mode
        // blockers never get here because evaluateBlockerChecks throws.
        if (!blockers.isPresent()) {
            addJobContext(ContextMapper.getCommonContext(ContextMapper.CommonContext.successful_fixups),
                          Utilities.getUtcDate());
        }
        logger.info(lang.entxt("END"));
    }

    /*
     * This method is the start of the standard steps to obtain the must have
     * info for the execution with upgrade inspector
     */
    private void updateSteadyData() throws CommonException {
        logger.info(lang.entxt("START"));

        // A new instance is built on each call, and the job id is checked only after it exists.
        steadyData = SteadyData.newSoftInstance(config, getJob(), stage, logger);
        if (getJob().getJobId() <= 0) {
            logger.errorBoth("JOBID_OR_STEADYDATA_NULL");
            throw new COM119();
        }
        dbiUtils.loadSteadyDataContext(steadyData);
        List<String> conNames = new ArrayList<>(dbiUtils.configToConNames());
        // In pre stages with plugin-before-upgrade, the translated future names get the data too:
        // names [A, B] with A translating to X give A, B and X.
        if (stage.isPre() && config.getCommonWorkOption().pluginBeforeUpgrade()) {
            List<String> futureNames = new ArrayList<>();
            conNames.forEach(conName -> dbiUtils.translateName(conName).ifPresent(futureNames::add));
            conNames.addAll(futureNames);
        }
        // One SteadyData instance is shared by every container entry.
        conNames.forEach(
            conName -> saveToConName(conName, ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data),
                                     steadyData));
        logger.info(lang.entxt("END"));
    }

    private void updateCheckListMap(Map<String, List<CheckResult<STAGE>>> checksResults) throws CommonException {
        // Fix-up stages produce no check list report, so the lists loaded earlier stay as they
        // are.
        if (stage.isFixUps()) {
            logger.info(lang.entxt("CC_M1R"));
            return;
        }
        logger.info(lang.entxt("START"));
        ReportFactory<?, ?> reportFactory = dbiUtils.getReportFactory(checksResults, steadyData);
        // The report goes into the same stage directory that runChecks uses as the inspector's log
        // base.
        reportFactory.setReportBase(FxHelper.stageToDir(stage, config).toString());
        logger.info(lang.entxt("RUNNING_REPORT", config.getSid()));
        reportFactory.setFormat(Format.CFG);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new COM113(e);
        }

        String checkListOfCurrentExec = reportFactory.getReportLocation();
        logger.info(lang.entxt("CLM_MX1"));
        // Feeding this run's CFG report to CheckListManager makes these results the containers'
        // fix-up lists; with a configured file of "N/A" they replace earlier lists.
        CheckListManager.newInstance(config, job, logger, dbiUtils).processFile(checkListOfCurrentExec);
        logger.info(lang.entxt("END"));
    }

    /**
     * Blockers are joined one per line, e.g. "CDB1 CHECK_A" and "PDB1 CHECK_B" give two lines, and
     * are logged before deploy mode turns them into COM114.
     */
    private Optional<String> evaluateBlockerChecks(
        Map<String, List<CheckResult<STAGE>>> results) throws CommonException {
        logger.info(lang.entxt("START"));
        List<String> blockers = getPreCheckBlockers(results);
        if (blockers.isEmpty()) return Optional.empty();

        String nonFixableString = String.join(Constants.NEW_LINE, blockers);
        logger.errorBoth("FIXUPS_NON_FIXABLE", nonFixableString);
        if (Settings.getInstance().getDepMode().isDeploy()) {
            String errorMsg = lang.txt("FIXUPS_NON_FIXABLE", nonFixableString);
            throw new COM114(errorMsg);
        }
        logger.info(lang.entxt("END"));
        return Optional.of(lang.entxt("FIXUPS_NON_FIXABLE", nonFixableString));
    }

    private List<String> getPreCheckBlockers(Map<String, List<CheckResult<STAGE>>> checklist) {
        logger.info(lang.entxt("START"));

        // The job's stage, not this controller's, decides this: post stages never block.
        if (getJob().getStage().isPost()) return Collections.emptyList();
        List<String> blockers = new ArrayList<>();
        for (String conName : checklist.keySet()) {
            for (CheckResult<STAGE> result : checklist.get(conName)) {
                // Only ERROR-severity results from the prechecks stage can block; warnings and
                // results of other stages are ignored.
                if (!result.getSeverity().equals(Severity.ERROR) ||
                    result.getStage() != StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS)) {
                    continue;
                }
                // Fixable errors are left to fix-ups, except when the job is already in
                // prefix-ups, where every remaining error blocks. In prechecks a fixable ERROR is
                // skipped and an unfixable one blocks.
                if (result.isFixable() && (!(getJob().getStage() == StageMapper.getCommonStage(
                    StageMapper.CommonStage.PREFIXUPS)))) {
                    continue;
                }
                // Each blocker is recorded as "container check", e.g. "PDB1 CHECK_A".
                blockers.add(conName + " " + result.getCheckName());
            }
        }

        logger.info(lang.entxt("END"));
        return blockers;
    }

    /**
     * Throw that exception in the panels; write the execution error into the
     * log.
     * 
     * @throws CommonException  when at least one check failed to run
     */
    private void reportChecksWithErrors() throws CommonException {
        logger.info(lang.entxt("START"));
        List<ResultGear<STAGE>> execErrorsCheck = dbUpgradeInspector.getChecksWithRuntimeErrors();
        COM115 com115 = null;
        for (ResultGear<STAGE> result : execErrorsCheck) {
            // Every execution error is logged and printed to standard error, but only the first
            // one becomes the COM115 message, which is thrown once the loop ends.
            if (!result.isExecutionError()) continue;
            logger.error(result.getErrorMessage());
            if (com115 == null) {
                STAGE stage = this.getJob().getStage();
                String message = lang.entxt("CHECK_WITH_RUNNING_EXCEPTION", result.getConName(), stage,
                                            result.getCheckName());
                com115 = new COM115(message);
            }
            StdUtil.errPrintln(lang.txt("CHECK_WITH_RUNNING_EXCEPTION", result.getConName(),
                                        this.getJob().getStageName(), result.getCheckName()));
        }
        if (com115 != null) throw com115;
        logger.info(lang.entxt("END"));
    }

    private void updateProgressStatus(String blockers) {
        logger.info(lang.entxt("DBCHECKS_EXECUTED_SUCCESSFULLY"));
        logger.info(lang.entxt("END"));
        // A null blocker text counts as success; any other text is reported as an error whose
        // reason points to execErrorFile.
        if (blockers == null) {
            progress.updateProgressStatusSuccess();
        } else {
            progress.updateProgressStatusError(blockers,
                                               lang.txt("DBCHK_REASON", lang.txt("FAILED"), this.execErrorFile()),
                                               lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), false, blockers);
        }
    }

    private void convertCheckListToMap() throws CommonException {
        boolean noCheckListFile = config.getCheckListFile() == null || config.getCheckListFile().equals("N/A");
        // Nothing is loaded without a configured file or in fix-up stages, which read the lists
        // already in the context.
        if (noCheckListFile || this.stage.isFixUps()) {
            logger.info(lang.entxt("CC_MR2"));
        } else {
            DeployMode mode = Settings.getInstance().getDepMode();
            // In deploy mode, postchecks skip loading the configured check list.
            if (mode.isDeploy() && this.stage == StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS)) {
                logger.info(lang.entxt("EXECUTING_CHECKS_M2"));
                return;
            }
            logger.info(lang.entxt("START"));
            CheckListManager.newInstance(config, getJob(), logger, dbiUtils).processFile(config.getCheckListFile());
            logger.info(lang.entxt("END"));
        }
    }

    /*
     * This method is the start of the standard steps to obtain the must have
     * info for the execution with upgrade inspector
     */
    private void loadDatabaseInformation() throws CommonException {
        logger.info(lang.entxt("START"));
        updateMessage(lang.entxt("CTB_M1"));
        String containerName = dbiUtils.configToConName();
        // SteadyData saved earlier under the primary container name is reused, with its config
        // refreshed to this controller's config, instead of being rebuilt.
        Optional<SteadyData<CONFIG, STAGE>> opcData =
            getFromConName(containerName, ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data));
        if (opcData.isPresent()) {
            this.steadyData = opcData.get();
            this.steadyData.setConfig(config);
            return;
        }
        updateSteadyData();
        logger.info(lang.entxt("END"));
    }

    /**
     * @return the check results per container
     * @throws InterruptedException when the execution is interrupted
     * @throws CommonException  schema failures, connections failures or checks failures
     */
    private Map<String, List<CheckResult<STAGE>>> runChecks() throws InterruptedException, CommonException {
        logger.info(lang.entxt("START"));
        // The composed state is saved before the inspector is built for this run.
        FxHelper.saveComposedState(this.stage, getJob(), config, dbiUtils, logger);
        // A new inspector per run, using the same stage directory for logs that updateCheckListMap
        // uses for the report, plus the before, during and after parameter file locations.
        dbUpgradeInspector = DBUIBuilder.newInstance(this.config, this.getJob(), logger).stage(this.stage)
                                        .steadyData(this.steadyData).setDbiUtils(dbiUtils)
                                        .tempDir(config.getPath(Directory.TEMP_DIR))
                                        .before(PFileLocation.getBeforePFileLocation(config))
                                        .during(PFileLocation.getDuringPFileLocation(config))
                                        .after(PFileLocation.getAfterPFileLocation(config))
                                        .logsBase(FxHelper.stageToDir(stage, config)).create();
        Map<String, List<CheckResult<STAGE>>> results = dbUpgradeInspector.executeChecksInAllContainers(this.stage);
        logger.info(lang.entxt("END"));
        return results;
    }

    public Map<String, List<CheckResult<STAGE>>> getResults() {
        return results;
    }

    public String execErrorFile() {
        // Before any run there is no inspector, so the reason text gets an empty path.
        if (dbUpgradeInspector == null) return "";
        String failedCheckLog = dbUpgradeInspector.getExecErrorsFile(this.stage);
        File failedFile = new File(failedCheckLog);
        // When the errors file does not exist as a regular file, its parent directory is returned
        // so the message still names a location.
        if (failedFile.isFile()) return failedCheckLog;
        else return failedFile.getParent();
    }

    public SteadyData<CONFIG, STAGE> getSteadyData() {
        return steadyData;
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // The flag is set first so the next checkpoint in executeChecks or
        // executeChecksAfterFixUps throws JobAbortRequest even if neither component exists yet.
        interrupted = true;
        if (steadyData != null) steadyData.stopNow();
        if (dbUpgradeInspector != null) dbUpgradeInspector.stopNow();
        logger.info(lang.entxt("END"));
    }

}
