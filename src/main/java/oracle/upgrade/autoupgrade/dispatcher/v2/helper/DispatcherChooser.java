/*
 * Chooses how a job will be run from the deploy mode and work option. It builds the job's stage
 * definition, registers it with the JobDefinitions singleton, publishes the stage queue to
 * progress tracking and returns a RunAutoUpgradeJob for that definition. getJobDefinition is
 * package-visible because JobDefinitions also calls it while building templates at startup, before
 * any real job exists. JobDefinitions.createInstance must have run before getDispatcher is called,
 * because registration goes through getInstance.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.RunAutoUpgradeJob;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.StandardDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Analyze;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.CreateOracleHome;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.DistributedUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Fixups;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Non20Deploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.NonCDB2PDBDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.NormalDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.PostUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.ProactiveFxDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.SameVersionDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.StandByDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.UnplugPlugDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.UnplugRelocate;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Upgrade;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Given a configuration, returns the appropriate dispatcher object
 *
 */
public class DispatcherChooser {
    private final static Language lang = Language.getInstance();

    /**
     * Default constructor
     */
    public DispatcherChooser() {
        super();
    }

    /**
     * Instantiate a dispatcher object given the deploy mode and the upgrade configuration.
     *
     * @param mode The deploy mode
     * @param job the upgrade job
     * @param uc the upgrade configuration
     * @param logger the logger
     * @return the dispatcher to use
     */
    public static StandardDispatcher getDispatcher(DeployMode mode, UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        // getV2Dispatcher always returns a present Optional, so orElseThrow here does not fire for
        // any input that reaches the return.
        return getV2Dispatcher(mode, job, uc, logger).orElseThrow(IllegalStateException::new);
    }

    /**
     * Get the dispatcher object using the v2 logic.
     *
     * @param mode The deploy mode
     * @param job the upgrade job
     * @param uc the upgrade configuration
     * @param logger the logger
     * @return the dispatcher to use
     */
    private static Optional<StandardDispatcher> getV2Dispatcher(DeployMode mode, UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {

        // Registering replaces any earlier definition for the same configuration. Stage-order
        // queries made afterwards use this definition rather than the template.
        AutoUpgDefinition def = getJobDefinition(mode, job, uc, logger);
        JobDefinitions.getInstance().addJobDefinition(uc, def);

        // Log the stage queue without the Dispatch stage which is implicitly executed first.
        final List<Stage> stagesRun = def.getStages().stream().filter(stage -> stage != Stage.DISPATCH).collect(Collectors.toList());
        logger.info(lang.entxt("JOB_Q", stagesRun));

        // Add this list to the progress
        final String[] stageNameArray = stagesRun.stream().map(Stage::name).toArray(String[]::new);
        // An empty anonymous BackBone tied to the job id gives access to that job's progress
        // object without any other BackBone behaviour.
        final BackBone backBone = new BackBone(job.getJobId()) {};
        backBone.progress.setProgressJobStageQueue(stageNameArray);
        return Optional.of(new RunAutoUpgradeJob(job, def, logger));
    }

    /**
     * Lets the JobDefinition builders instantiate a JobBuilder based on the deploy mode and work option.
     *
     * @param mode deployment mode.
     * @param job AutoUpgrade job.
     * @param uc The configuration.
     * @param logger The logger.
     * @return The AutoUpgDefinition (pre-populated job def builder).
     */
    static AutoUpgDefinition getJobDefinition(DeployMode mode, UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        final JobDefinitionCreator creator;
        // Each deploy mode maps to one JobDefinitionCreator. An unknown mode or work option raises
        // IllegalArgumentException carrying the enum name.
        switch (mode) {
            case FIXUPS:
                creator = new Fixups(uc, job, logger);
                break;
            case UPGRADE:
                // The distributed variant is chosen only when this process is a follower and the
                // configuration is a distributed upgrade. A follower on a plain configuration
                // still gets the ordinary Upgrade creator.
                boolean fInstance = UpgradeSettings.getInstance().isFollower() && UpgradeUtilities.isDistributedUpgrade(uc);
                if (fInstance) {
                    creator = new DistributedUpgrade(uc, job, logger);
                } else {
                    creator = new Upgrade(uc, job, logger);
                }
                break;
            case POSTFIXUPS:
                creator = new PostUpgrade(uc, job, logger);
                break;
            case CREATE_HOME:
                creator = new CreateOracleHome(uc, job, logger);
                break;
            // DEPLOY and FAST_DEPLOY share one selection, made by the configuration's work option.
            case DEPLOY:
            case FAST_DEPLOY:
                final WorkOption workOption = uc.getWorkOption();
                switch (workOption) {
                    case normal:
                        creator = new NormalDeploy(uc, job, logger);
                        break;
                    case noncdb20:
                        creator = new Non20Deploy(uc, job, logger);
                        break;
                    case noncdb2pdb:
                        creator = new NonCDB2PDBDeploy(uc, job, logger);
                        break;
                    case sameverpdb:
                        creator = new SameVersionDeploy(uc, job, logger);
                        break;
                    case unplugPlug:
                        creator = new UnplugPlugDeploy(uc, job, logger);
                        break;
                    case unplugRelocate:
                        creator = new UnplugRelocate(uc, job, logger);
                        break;
                    case proactiveFixups:
                        creator = new ProactiveFxDeploy(uc, job, logger);
                        break;
                    case standbyDeploy:
                        creator = new StandByDeploy(uc, job, logger);
                        break;
                    default:
                        throw new IllegalArgumentException(workOption.name());
                }
                break;
            case ANALYZE:
                creator = new Analyze(uc, job, logger);
                break;
            default:
                throw new IllegalArgumentException(mode.name());
        }
        // The creator populates its builder and returns the finished definition; nothing is
        // registered at this point.
        return creator.getDefinition();
    }
}
