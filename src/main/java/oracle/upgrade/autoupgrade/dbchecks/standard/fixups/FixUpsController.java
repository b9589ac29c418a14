/*
 * Runs the fixups of one stage in all containers of a job and exposes their results afterwards;
 * the two factory methods choose the PREFIXUPS or POSTFIXUPS stage. executeFixUps first loads or
 * creates the steady data shared by the job's containers. It then builds a DBUpgradeInspector from
 * the config, the stage, the steady data and the pfile locations, and has it run the fixups.
 * stopNow can be called from another thread: it sets the flag that is checked between steps and
 * passes the stop on to whichever helpers exist at that moment. The result getters read from the
 * inspector, so they return null or an empty list until runFixUps has built it.
 */
package oracle.upgrade.autoupgrade.dbchecks.standard.fixups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM119;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dbchecks.standard.FxHelper;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * Run the fixups of the fixup list of each container and keep their results
 *
 * @param <CONFIG>  DeployConfig or MigrateConfig
 * @param <STAGE> DeployJobStage or MigrateJobStage
 * @param <JOB>     DeployJob or MigrateJob
 * @param <CONTEXT> DeployJobContext or MigrateJobContext
 */
public class FixUpsController<
    CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends
    CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable {

    private final CONFIG config;
    /**
     * Filled by loadDatabaseInformation; it stays null until executeFixUps reaches that step.
     */
    private SteadyData<CONFIG, STAGE> steadyData = null;
    /**
     * Created in runFixUps. It stays null if the run stopped or failed before that point, which
     * the getters and stopNow check.
     */
    private DBUpgradeInspector<CONFIG, STAGE, CONTEXT, JOB> dbUpgradeInspector = null;
    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
    private final STAGE stage;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Declared volatile so that a stop requested on another thread is seen at the next check by
     * the thread running executeFixUps.
     */
    private volatile boolean interrupted = false;

    public FixUpsController(JOB job, CONFIG config, STAGE stage,
                            IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, UpgLogger logger) {
        super(job, logger);
        this.logger = Objects.requireNonNull(logger);
        this.config = Objects.requireNonNull(config);
        this.stage = stage;
        this.dbiUtils = dbiUtils;
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    FixUpsController<CONFIG, STAGE, CONTEXT, JOB> newPreInstance(CONFIG config, JOB job,
                                                                 IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                                                                 UpgLogger logger) {
        // The stage is resolved through StageMapper so the same controller serves any STAGE enum.
        return new FixUpsController<>(job, config, StageMapper.getCommonStage(
            StageMapper.CommonStage.PREFIXUPS), dbiUtils, logger);
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    FixUpsController<CONFIG, STAGE, CONTEXT, JOB> newPostInstance(CONFIG config, JOB job,
                                                                  IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                                                                  UpgLogger logger) {
        return new FixUpsController<>(job, config, StageMapper.getCommonStage(
            StageMapper.CommonStage.POSTFIXUPS), dbiUtils, logger);
    }

    /**
     * Run the fixups of the stage in all the containers; the fixups to run are the ones the
     * check list of each container holds.
     *
     * @throws CommonException when the fixups cannot be run
     * @throws JobAbortRequest when the execution was stopped
     */
    public void executeFixUps() throws CommonException, JobAbortRequest {
        logger.info(lang.entxt("START"));
        // The flag is checked before and after each long step, so a stop ends the run with
        // JobAbortRequest at the next step boundary instead of starting more work.
        if (interrupted) throw new JobAbortRequest();
        loadDatabaseInformation();
        if (interrupted) throw new JobAbortRequest();

        try {
            logger.info(lang.entxt("EXECUTING_FIXUPS", config.getSid()));
            updateMessage(lang.txt("EXECUTING_FIXUPS_MSG"));
            runFixUps();
            logger.info(lang.entxt("FINISHED_FIXUPS", config.getSid()));
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
            return;
        }
        if (interrupted) throw new JobAbortRequest();
        logger.info(lang.entxt("END"));
    }

    /*
     * The steady data of the checks of this job, or a new one when the job has none yet
     */
    private void loadDatabaseInformation() throws CommonException {
        logger.info(lang.entxt("START"));
        updateMessage(lang.entxt("CTB_M1"));
        String containerName = dbiUtils.configToConName();
        // Steady data is looked up under the configuration's own container name. If found, it is
        // reused and only gets the current config attached.
        Optional<SteadyData<CONFIG, STAGE>> opcData =
            getFromConName(containerName, ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data));
        if (opcData.isPresent()) {
            this.steadyData = opcData.get();
            this.steadyData.setConfig(config);
            logger.info(lang.entxt("END"));
            return;
        }
        // Otherwise a new soft instance is built for the job and stage. A job id of zero or less
        // then fails with COM119 before any context is loaded or saved.
        steadyData = SteadyData.newSoftInstance(config, getJob(), stage, logger);
        if (getJob().getJobId() <= 0) {
            logger.errorBoth("JOBID_OR_STEADYDATA_NULL");
            throw new COM119();
        }
        // The new steady data is filled from the database context, then the same object is saved
        // under every container name, so a later lookup from any container finds it.
        dbiUtils.loadSteadyDataContext(steadyData);
        dbiUtils.configToConNames().forEach(
            conName -> saveToConName(conName, ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data),
                                     steadyData));
        logger.info(lang.entxt("END"));
    }

    private void runFixUps() throws InterruptedException, CommonException {
        logger.info(lang.entxt("START"));
        // The composed state for this stage is saved before the inspector is built.
        FxHelper.saveComposedState(this.stage, getJob(), config, dbiUtils, logger);
        // The inspector is given the temp directory, the before, during and after pfile locations,
        // and the stage's log directory from FxHelper.stageToDir.
        dbUpgradeInspector = DBUIBuilder.newInstance(this.config, this.getJob(), logger).stage(this.stage)
                                        .steadyData(this.steadyData).setDbiUtils(dbiUtils)
                                        .tempDir(config.getPath(Directory.TEMP_DIR))
                                        .before(PFileLocation.getBeforePFileLocation(config))
                                        .during(PFileLocation.getDuringPFileLocation(config))
                                        .after(PFileLocation.getAfterPFileLocation(config))
                                        .logsBase(FxHelper.stageToDir(stage, config)).create();
        // This is the last check before the fixups start. The inspector already exists at this
        // point, so a later stop reaches it through stopNow.
        if (interrupted) throw new JobAbortRequest();
        dbUpgradeInspector.executeFixUpsInAllContainers(this.stage);
        logger.info(lang.entxt("END"));
    }

    /**
     * @return the fixup results per container, null before the fixups ran
     */
    public Multimap<String, FixupResult> getFixUpsResults() {
        // Returns null, not an empty map, before the inspector exists.
        if (dbUpgradeInspector == null) return null;
        return dbUpgradeInspector.getFixUpsQueue();
    }

    /**
     * @return the fixups that failed with a runtime error, as "container fixup"
     */
    public List<String> getExecErrorsFixup() {
        if (dbUpgradeInspector == null) return Collections.emptyList();
        // Flattens container-to-fixups into one entry per failed fixup. For example, container
        // "c1" with fixups "a" and "b" gives "c1 a" and "c1 b", in the map's iteration order.
        Map<String, List<String>> errors = dbUpgradeInspector.getFixupsWithRuntimeErrors();
        if (errors == null) return Collections.emptyList();
        List<String> failed = new ArrayList<>();
        errors.forEach((conName, fixUps) -> fixUps.forEach(fixUp -> failed.add(conName + " " + fixUp)));
        return failed;
    }

    public SteadyData<CONFIG, STAGE> getSteadyData() {
        return steadyData;
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // The flag is set before forwarding, so executeFixUps throws JobAbortRequest at its next
        // check even when neither helper exists yet.
        interrupted = true;
        if (steadyData != null) steadyData.stopNow();
        if (dbUpgradeInspector != null) dbUpgradeInspector.stopNow();
        logger.info(lang.entxt("END"));
    }

}
