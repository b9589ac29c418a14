/*
 * Maps each patch stage to the action object that performs it. Each action is built lazily on
 * first request and cached, so later lookups for the same stage return the same instance. Every
 * action receives the creator's config, job and logger. INSTALL picks a Windows or non-Windows
 * installer action, and the before and after user-action stages come from two factory methods of
 * one class.
 */
package oracle.patch.dispatcher.def;

import oracle.commons.context.Constants;
import oracle.commons.dispatcher.helper.CommonJobDefinitionCreator;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.actions.BinaryPatching;
import oracle.patch.dispatcher.actions.CreateGoldImage;
import oracle.patch.dispatcher.actions.CreatePatchGrp;
import oracle.patch.dispatcher.actions.DBPatching;
import oracle.patch.dispatcher.actions.DBTools;
import oracle.patch.dispatcher.actions.DropPatchGrp;
import oracle.patch.dispatcher.actions.EnableROOH;
import oracle.patch.dispatcher.actions.ExtractZipFiles;
import oracle.patch.dispatcher.actions.PostChecksPatching;
import oracle.patch.dispatcher.actions.PostFixupsPatching;
import oracle.patch.dispatcher.actions.PreChecksPatching;
import oracle.patch.dispatcher.actions.PreFixupsPatching;
import oracle.patch.dispatcher.actions.RootScript;
import oracle.patch.dispatcher.actions.RunInstaller;
import oracle.patch.dispatcher.actions.RunUserActions;
import oracle.patch.dispatcher.actions.SetupExeInstaller;
import oracle.patch.dispatcher.actions.SyncBinaryOptions;
import oracle.patch.dispatcher.actions.UpgRmanCatalog;
import oracle.patch.dispatcher.helper.PatchDispatcherAction;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

public abstract class PatchJobCreator extends
		CommonJobDefinitionCreator<PatchStage, CommonException, PatchJobAction, PatchJobValidation, PatchJobStage, PatchJobDefinition> {

	protected final PatchConfig config;
	protected final PatchJob job;

	protected final PatchDispatcherAction dispatcherAction;

	public static final int stopNowProbeMaxSeconds = 5;
	public static final int stopNowProbeSleepMilli = 200;

	public PatchJobCreator(PatchJob job, PatchConfig config, UpgLogger logger) {
		super(logger);
		this.config = config;
		this.job = job;
		// The dispatcher helper is built once per creator from the same job, config and logger.
		this.dispatcherAction = new PatchDispatcherAction(job, config, logger);
	}

	@Override
	public PatchJobAction getAction(PatchStage stage) {
		// stageActionMap is inherited from the base creator and holds one action per stage. A hit
		// returns that action without building a new one, so anything init set on it is still
		// there.
		PatchJobAction action = stageActionMap.get(stage);
		if (action != null)
			return action;

		PatchJobAction newAction;
		switch (stage) {
		case GRP:
			newAction = new CreatePatchGrp(config, job, logger);
			break;
		case PREACTIONS:
			// PREACTIONS and POSTACTIONS share one class and differ only in which factory method
			// builds it.
			newAction = RunUserActions.newRunBeforeActions(config,job,logger);
			break;
		case PRECHECKS:
			newAction = new PreChecksPatching(config, job, logger);
			break;
		case PREFIXUPS:
			newAction = new PreFixupsPatching(config, job, logger);
			break;
		case GOLDIMAGE:
			newAction = new CreateGoldImage(config, job, logger);
			break;
		case EXTRACT:
			newAction = new ExtractZipFiles(config, job, logger);
			break;
		case INSTALL:
			// The platform is checked when the action is first built, and the cached instance then
			// stays fixed for the creator's lifetime.
			newAction = Constants.IS_WINDOWS 
				?  new SetupExeInstaller(config, job, logger)
				: new RunInstaller(config, job, logger);
			break;
		case ROOH:
			newAction = new EnableROOH(config, job, logger);
			break;
		case OPTIONS:
			newAction = new SyncBinaryOptions(config, job, logger);
			break;
		case ROOTSH:
			newAction = new RootScript(config, job, logger);
			break;
		case DBTOOLS:
			newAction = new DBTools(config, job, logger);
			break;
		case OH_PATCHING:
			newAction = new BinaryPatching(config, job, logger);
			break;
		case DB_PATCHING:
			newAction = new DBPatching(config, job, logger);
			break;
		case POSTCHECKS:
			newAction = new PostChecksPatching(config, job, logger);
			break;
		case POSTFIXUPS:
			newAction = new PostFixupsPatching(config, job, logger);
			break;
		case POSTACTIONS:
			newAction = RunUserActions.newRunAfterActions(config,job,logger);
			break;
		case UPGRMAN:
			newAction = new UpgRmanCatalog(config, job, logger);
			break;
		case DROPGRP:
			newAction = new DropPatchGrp(config, job, logger);
			break;
		default:
			// Any PatchStage constant without a case above fails here, with its name as the
			// message, instead of returning null.
			throw new IllegalArgumentException(stage.name());
		}
		// Only reached after a successful build, so a constructor exception leaves the map with no
		// entry for that stage.
		stageActionMap.put(stage, newAction);
		return newAction;
	}

	public PatchConfig getConfig() {
		return this.config;
	}

	public PatchJob getJob() {
		return this.job;
	}

}
