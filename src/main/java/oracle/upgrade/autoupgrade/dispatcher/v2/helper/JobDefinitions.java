/*
 * Holds, for the whole process, the stage definition of every upgrade configuration and answers
 * where one stage falls relative to another. At startup createInstance builds one template per
 * configuration from settings alone. DispatcherChooser later registers the real job definition,
 * which then takes precedence over the template. Stage order is derived from list positions in the
 * definition, with COMPLETED appended as a final stage and UNDEFINED returned when a stage is
 * missing.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.dispatcher.JobStage;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * Singleton object containing the job definition for a UpgradeConfig instance.
 * <p>
 * It also contains one template instance for each configuration.
 *
 */
public class JobDefinitions {

    /**
     * Current job definition mode.
     */
    public enum DefinitionMode {
        /** On startup, create templates for all configurations. */
        TEMPLATE,
        /** Templates are created, job definitions are used. */
        JOB
    }

    /** Contains all jobDefinitions. */
    private final Map<UpgradeConfig, AutoUpgDefinition> jobDefs = new HashMap<>();
    /** Contains template jobs that are based on settings only, not on dynamic state.  */
    private final Map<UpgradeConfig, AutoUpgDefinition> templates = new HashMap<>();
    /** Reference to the settings. */
    private final UpgradeSettings settings = UpgradeSettings.getInstance();
    /** Reference to do a few logs */
    private final UpgLogger logger;
    /** Reference to language support class */
    private final Language lang = Language.getInstance();
    /** Keep track of current mode */
    private DefinitionMode mode = DefinitionMode.TEMPLATE;
    /** The reference to the single job definitions for this process. */
    private static JobDefinitions instance;

    /**
     * Default constructor
     */
    private JobDefinitions() {
        // The logger comes from the settings singleton, so settings must be initialised before
        // createInstance.
        logger = settings.getLogger();
    }

    /**
     * Creates a singleton instance for job definitions
     */
    public synchronized static void createInstance() {
        // A second creation throws IllegalStateException; reset must clear the instance before
        // another one can be created.
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = new JobDefinitions();
        // Templates are built inside the synchronized creation, so getInstance callers see them
        // populated once the instance is published.
        instance.populateTemplates();
    }


    /**
     * Returns the singleton instance for job definitions
     *
     * @return the instance
     */
    public static JobDefinitions getInstance() {
        // Throws NullPointerException when createInstance has not run or reset has cleared the
        // instance.
        return Objects.requireNonNull(instance);
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Return the current mode of the object.
     *
     * @return the current mode.
     */
    public DefinitionMode getMode() {
        return mode;
    }

    /**
     * Add a job definition for the specified configuration.
     *
     * @param uc the configuration.
     * @param def the job definition to add.
     */
    synchronized void addJobDefinition(UpgradeConfig uc, AutoUpgDefinition def) {
        // A later call for the same configuration overwrites the earlier definition. Lookup relies
        // on UpgradeConfig's equals and hashCode, since the map is a HashMap.
        jobDefs.put(uc, def);
        logger.info(lang.entxt("JD_ADD_DEFINITION", getHashCode(uc)));
    }

    /**
     * Creates the template definitions. These only depend on the configuration.
     */
    private void populateTemplates() {
        // Mode reads TEMPLATE while the per-configuration definitions are built and switches to
        // JOB only after the loop. If a creator throws, it stays TEMPLATE.
        mode = DefinitionMode.TEMPLATE;

        // A mock job at SETUP stands in for the per-configuration job, because templates depend
        // only on configuration and settings.
        UpgradeJob job = UpgradeJob.newMockInstance(100, "N/A");
        job.setStage(Stage.SETUP);

        for (UpgradeConfig uc : settings.getConfigEntries()) {
            logger.info(lang.entxt("JD_ADD_TEMPLATE", uc.getSID(), getHashCode(uc)));
            // Uses the same creator selection as real jobs, with the deploy mode from settings.
            AutoUpgDefinition def = DispatcherChooser.getJobDefinition(settings.getDepMode(), job, uc, logger);
            templates.put(uc, def);
        }

        mode = DefinitionMode.JOB;
    }

    /**
     * Retrieves the JobDefinition object for the specified config.
     *
     * @param uc the configuration.
     * @return the job definition
     */
    public synchronized Optional<AutoUpgDefinition> getJobDefinition(UpgradeConfig uc) {
        logger.info(lang.entxt("JD_GET_JOB_DEFINITION", getHashCode(uc)));
        return Optional.ofNullable(jobDefs.get(uc));
    }

    /**
     * Retrieves the JobDefinition object for the specified job.
     *
     * @param job the job.
     * @return the job definition
     */
    public Optional<AutoUpgDefinition> getJobDefinition(UpgradeJob job) {
        logger.info(lang.entxt("JD_GET_JOB_DEFINITION", getHashCode(job)));

        Optional<UpgradeConfig> ucO = UpgradeUtilities.getUpgradeConfigFromJob(job);
        // Returns empty when the job maps to no configuration, and also when that configuration
        // has no registered definition.
        return ucO.isPresent() ? getJobDefinition(ucO.get()) : Optional.empty();
    }

    /**
     * Returns the order of the current stage of the specified configuration relative to the other stage.
     * <p>
     * If there is no job definition or no current stage, {@link Stage#SETUP} is used as the current stage.
     * If a stage is not part of the definition then the result will be {@link StageOrder#UNDEFINED}.
     *
     * @param uc the configuration.
     * @param otherStage the stage to compare the current stage with.
     * @return stage ordering between the current stage and the specified stage.
     */
    public StageOrder getStageOrder(UpgradeConfig uc, Stage otherStage) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(uc), otherStage, null));

        // Falls back to SETUP when the configuration has no job definition or the definition has
        // no current stage.
        Stage currentStage = getJobDefinition(uc).map(def -> def.getCurrentStage().map(JobStage::getStage).orElse(Stage.SETUP)).orElse(Stage.SETUP);
        return getStageOrder(uc, currentStage, otherStage);
    }

    /**
     * Returns the order of the current stage of the configuration of the specified job relative to the other stage.
     * <p>
     * If a stage is not part of the definition then the result will be {@link StageOrder#UNDEFINED}.
     *
     * @param job the upgrade job.
     * @param otherStage the stage to compare the current stage with.
     * @return stage ordering between the current stage and the specified stage.
     */
    public StageOrder getStageOrder(UpgradeJob job, Stage otherStage) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(job), otherStage, null));

        // A job with no matching configuration is treated as a program error and throws
        // IllegalStateException.
        UpgradeConfig uc = UpgradeUtilities.getUpgradeConfigFromJob(job).orElseThrow(IllegalStateException::new);
        return getStageOrder(uc, otherStage);
    }

    /**
     * Returns the order of the first stage relative to the second stage in the job definition of the
     * specified config, or in its template if no job definition exists.
     * <p>
     * If a stage is not part of the definition then the result will be {@link StageOrder#UNDEFINED}.
     *
     * @param uc the configuration.
     * @param stage1 the first stage.
     * @param stage2 the second stage.
     * @return stage ordering, i.e., order of {@code stage1} relative to {@code stage2}.
     */
    public StageOrder getStageOrder(UpgradeConfig uc, Stage stage1, Stage stage2) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(uc), stage1, stage2));

        // The registered job definition wins; the startup template is used only when none has been
        // added for this configuration.
        AutoUpgDefinition def = getJobDefinition(uc).orElse(templates.get(uc));
        return getStageOrder(def, stage1, stage2);
    }

    /**
     * Returns the order of the first stage relative to the second stage for the configuration of the specified job.
     * <p>
     * If a stage is not part of the definition then the result will be {@link StageOrder#UNDEFINED}.
     *
     * @param job the upgrade job.
     * @param stage1 the first stage.
     * @param stage2 the second stage.
     * @return stage ordering, i.e., order of {@code stage1} relative to {@code stage2}.
     */
    public StageOrder getStageOrder(UpgradeJob job, Stage stage1, Stage stage2) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(job), stage1, stage2));

        UpgradeConfig uc = UpgradeUtilities.getUpgradeConfigFromJob(job).orElseThrow(IllegalStateException::new);
        return getStageOrder(uc, stage1, stage2);
    }

    /**
     * Returns the order of the first stage relative to the second stage in the specified job definition.
     * <p>
     * {@link Stage#COMPLETED} is treated as the last stage of the definition.
     * If a stage is not part of the definition then the result will be {@link StageOrder#UNDEFINED}.
     *
     * @param def the job definition.
     * @param stage1 the first stage.
     * @param stage2 the second stage.
     * @return stage ordering, i.e., order of {@code stage1} relative to {@code stage2}.
     */
    public StageOrder getStageOrder(AutoUpgDefinition def, Stage stage1, Stage stage2) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(def), stage1, stage2));

        // The list is copied so appending COMPLETED never alters the definition's own stages.
        final List<Stage> stageList = new ArrayList<>(def.getStages());
        stageList.add(Stage.COMPLETED);

        // Example: stages A, B, C plus COMPLETED; comparing B with COMPLETED gives indexes 1 and
        // 3, so BEFORE, while comparing COMPLETED with A gives 3 and 0, so AFTER.
        return calculateStageOrder(stageList.indexOf(stage1), stageList.indexOf(stage2), logger);
    }

    public static StageOrder calculateStageOrder(int stage1Idx, int stage2Idx, UpgLogger logger) {
        logger.info(Language.getInstance().entxt("JD_CALC_STAGE_ORDER", stage1Idx, stage2Idx));
        // The missing-stage test comes first, so a pair in which both stages are absent (-1 and
        // -1) is UNDEFINED rather than SAME.
        if ((stage1Idx == -1 || stage2Idx == -1)) {
            return StageOrder.UNDEFINED;
        } else if (stage1Idx == stage2Idx) {
            return StageOrder.SAME;
        } else if (stage1Idx < stage2Idx) {
            return StageOrder.BEFORE;
        } else {
            return StageOrder.AFTER;
        }
    }

    private String getHashCode(Object obj) {
        // Builds a log label made of the class name, @ and the hex hash code, for example a name
        // followed by @1b6d3586, or "null" for a null object.
        return obj != null ? UpgradeUtilities.getClassName(obj.getClass()) + "@" + Integer.toHexString(obj.hashCode()) : "null";
    }
}
