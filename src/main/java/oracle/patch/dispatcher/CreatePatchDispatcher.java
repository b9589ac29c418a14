/*
 * Turns a deploy mode into a runnable patch job. getDispatcher asks getJobDefinition for a
 * definition, logs the stage list without DISPATCH and wraps the definition in a RunAutoPatchJob.
 * ANALYZE, FIXUPS and CREATE_HOME each map to one creator, while DEPLOY is split further by two
 * config flags, standby deploy and target home creation, into four variants.
 */
package oracle.patch.dispatcher;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobCreator;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.def.RunAutoPatchJob;
import oracle.patch.dispatcher.jobs.PatchAnalyze;
import oracle.patch.dispatcher.jobs.PatchCreateNewHome;
import oracle.patch.dispatcher.jobs.PatchDeploy;
import oracle.patch.dispatcher.jobs.PatchDeployStandby;
import oracle.patch.dispatcher.jobs.PatchDeployWithoutCreate;
import oracle.patch.dispatcher.jobs.PatchDeployWithoutCreateStandby;
import oracle.patch.dispatcher.jobs.PatchFixups;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

public class CreatePatchDispatcher {
	private static final Language lang = Language.getInstance();

	/**
	 * Its parameter list and return type match the QuadFunction factory that AutoPatchJobThread
	 * takes, so it can be passed as a method reference.
	 */
	public static RunAutoPatchJob getDispatcher(PatchJob job, PatchConfig config, DeployMode mode, UpgLogger logger) {
		final PatchJobDefinition definition = getJobDefinition(job, config, mode, logger);

		// Skip Dispatch stage in logs
		final List<PatchStage> stagesRun = definition.getStages().stream()
			.filter(stage -> stage != PatchStage.DISPATCH)
			.collect(Collectors.toList());
		
		logger.info(lang.entxt("JOB_Q", stagesRun));
		return new RunAutoPatchJob(job, definition, logger);
	}

	private static PatchJobDefinition getJobDefinition(PatchJob job, PatchConfig config, DeployMode mode, UpgLogger logger) {
		final PatchJobCreator creator;
		// Any other mode throws IllegalArgumentException carrying the mode name; a null mode fails
		// with NullPointerException, as switching on a null enum does.
		switch (mode) {
		case ANALYZE:
			creator = new PatchAnalyze(job, config, logger);
			break;
		case FIXUPS:
			creator = new PatchFixups(job, config, logger);
			break;
		case DEPLOY:
			creator = getDeployDefinition(config, job, logger);
			break;
		case CREATE_HOME:
			creator = new PatchCreateNewHome(job, config, logger);
			break;
		default:
			throw new IllegalArgumentException(mode.name());
		}
		return creator.getDefinition();
	}

	private static PatchJobCreator getDeployDefinition(PatchConfig config, PatchJob job, UpgLogger logger) {
		// Example: standby off and create-home on gives PatchDeploy; standby on and create-home
		// off gives PatchDeployWithoutCreateStandby.
		if (!config.getCommonWorkOption().isStandbyDeploy()) {
			if (config.isIncludeCreateTargetHome()) {
				return new PatchDeploy(job, config, logger);
			}
			return new PatchDeployWithoutCreate(job, config, logger);
		}
		if (config.isIncludeCreateTargetHome()) {
			return new PatchDeployStandby(job, config, logger);
		}
		return new PatchDeployWithoutCreateStandby(job, config, logger);
	}

}
