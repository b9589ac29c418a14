package oracle.upgrade.commons.dbinspector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;

/**
 * Builder for the {@link DBUpgradeInspector}.
 * @param <CONFIG> the job's configuration.
 * @param <STAGE> the job's STAGE.
 */
public class DBUIBuilder<
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>
        > {
    private final CONFIG config;
    private final JOB job;

    private final UpgLogger logger;

    private SteadyData<CONFIG, STAGE> steadyData = null;

    private STAGE stage = StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS);

    private IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils = null;

    private Path beforeUpgPFile = null;
    private Path duringUpgPFile = null;
    private Path afterUpgPFile = null;
    private Path logsBase = null;
    private Path tempDir = null;
    private Path failedChecksLogName = null;

    private final Path systemTempDir = Paths.get(Constants.TMP_DIR);

    private DBUIBuilder(CONFIG config, JOB job, UpgLogger logger) {
        this.config = config;
        this.job = job;
        this.logger = logger;
    }

    /**
     * Factory method.
     * @param config the upgrade's config object.
     * @param <CONFIG> the job's configuration.
     * @param <STAGE> the job's STAGE.
     * @param logger the logger
     * @return the builder.
     */
    public static <
            CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods,
            CONTEXT extends Enum<CONTEXT>,
            JOB extends CommonJob<STAGE, CONTEXT, JOB>
            > DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> newInstance(
            CONFIG config, JOB job, UpgLogger logger) {

        return new DBUIBuilder<>(config, job, logger);
    }

    /**
     * Validates the user input and build the {@link DBUpgradeInspector}.
     * @return the DBUpgradeInspector
     * @throws IO102 if there is an IO error
     */
    public DBUpgradeInspector<CONFIG, STAGE, CONTEXT, JOB> create() throws IO102 {
        Objects.requireNonNull(steadyData);

        try {
            if (beforeUpgPFile == null) {
                beforeUpgPFile = Files.createTempFile("before", ".txt");
            }
            if (duringUpgPFile == null) {
                duringUpgPFile = Files.createTempFile("during", ".txt");
            }

            if (afterUpgPFile == null) {
                afterUpgPFile = Files.createTempFile("after", ".txt");
            }

            if (logsBase == null) {
                logsBase = systemTempDir;
            }
            if (tempDir == null) {
                tempDir = systemTempDir;
            }
            if (failedChecksLogName == null) {
                failedChecksLogName = logsBase.resolve(
                        "failed_" + stage.name().toLowerCase() + ".log");
            }

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new IO102(e);
        }

        return new DBUpgradeInspector<>(this);
    }

    /**
     * The new parameters file to use before the database upgrade.
     * @param before the PFile to use.
     * @return this builder.
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> before(String before) {
        this.beforeUpgPFile = Paths.get(before);
        return this;
    }

    /**
     * The new parameters file to use after the database upgrade.
     * @param after the new post upgrade PFile.
     * @return this builder.
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> after(String after) {
        this.afterUpgPFile = Paths.get(after);
        return this;
    }

    /**
     * The new parameters file to use as initialization PFile during the
     * database upgrade.
     * @param during the during PFile to use.
     * @return this builder
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> during(String during) {
        this.duringUpgPFile = Paths.get(during);
        return this;
    }

    /**
     * The logs base path to put all the logs of this inspector.
     * @param logsBase the base directory for the logs.
     * @return this builder
     * @throws IO102 if the base directory can not be created.
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> logsBase(Path logsBase) throws IO102 {
        this.logsBase = logsBase;

        if (!Files.exists(logsBase)) {
            try {
                Files.createDirectory(logsBase);
            } catch (IOException ex) {
                throw new IO102(ex);
            }
        }

        return this;
    }

    /**
     * The directory to use for temporary files if needed.
     * @param tempDir the temporary working directory
     * @return this builder
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> tempDir(Path tempDir) {
        this.tempDir = tempDir;
        return this;
    }

    /**
     * The steady data to be used.
     * @param steadyData the upgrade's steady data.
     * @return this Builder.
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> steadyData(SteadyData<CONFIG, STAGE> steadyData) {
        this.steadyData = steadyData;
        return this;
    }

    /**
     * The current job STAGE.
     * @param stage the new STAGE.
     * @return this builder.
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> stage(STAGE stage) {
        this.stage = stage;
        return this;
    }

    /**
     * Set the DbiUtils object
     * @param dbiUtils util class for the DB Inspector
     * @return The builder
     */
    public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> setDbiUtils(IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils) {
        this.dbiUtils = dbiUtils;
        return this;
    }

    /**
     * Gets the job config
     * @return The job configuration
     */
    public CONFIG getConfig() {
        return config;
    }

    /**
     * Gets the job logger
     * @return The job logger
     */
    public UpgLogger getLogger() {
        return logger;
    }


    /**
     * Gets the path to pfile used before upgrade
     * @return the current pfile
     */
    public Path getBeforeUpgPFile() {
        return beforeUpgPFile;
    }

    /**
     * Gets the path to pfile to be used during upgrade
     * @return the current duringUpg pfile
     */
    public Path getDuringUpgPFile() {
        return duringUpgPFile;
    }

    /**
     * Gets the path to pfile ot be used after the upgrade
     * @return the current afterUpg pfile
     */
    public Path getAfterUpgPFile() {
        return afterUpgPFile;
    }

    /**
     * Gets the path of logsBase
     * @return the current logsBase directory
     */
    public Path getLogsBase() {
        return logsBase;
    }


    /**
     * Gets the current temp dir
     * @return the current temp dir
     */
    public Path getTempDir() {
        return tempDir;
    }

    /**
     * Gets the steadyData object
     * @return steady data
     */
    public SteadyData<CONFIG, STAGE> getSteadyData() {
        return steadyData;
    }

    /**
     * Gets the current stage
     * @return the current stage
     */
    public STAGE getStage() {
        return stage;
    }


    /**
     * Getter for failed checks log
     * @return The log file name
     */
    public Path getFailedChecksLogName() {
        return failedChecksLogName;
    }

    /**
     * Gets the job
     * @return job
     */
    public JOB getJob() {
        return job;
    }

    /**
     *
     * @return DbiUtils object
     */
    public IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> getDbiUtils() {
        return dbiUtils;
    }

}
