/*
 * Runs one patch job as a schedulable task. The constructor logs the job, build and patch list,
 * writes the PENDING job log, and builds the dispatcher from the supplied factory using the global
 * deploy mode. run records the executing thread and calls run_, which initializes the job, runs
 * the dispatcher and maps the outcome to a status: COMPLETED on success, STOPPED on an abort
 * request, ERROR with trace details on anything else. Afterwards it does the final logging against
 * the global jobs table and always marks the operation STOPPED. isRunning combines the recorded
 * thread with the dispatcher's current stage.
 */
package oracle.patch.dispatcher;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import oracle.commons.examiner.Examiner;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.def.RunAutoPatchJob;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.jobManager.kickoff.PatchFlowUtils;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.commons.helpers.JobLogger;

public class AutoPatchJobThread extends PatchBackBone implements AbstractJob {
	private final RunAutoPatchJob dispatcher;
	private final PatchConfig config;
	private final UpgLogger logger;
	private final UpgLogger globalLogger;

	/**
	 * Set by the scheduler through setFuture and null until then, which is why getFuture wraps it
	 * in an Optional.
	 */
	private ScheduledFuture<?> future = null;
	/**
	 * Non-null only while run is executing; the finally block clears it even when run_ throws, so
	 * getJobThread and isRunning report empty afterwards.
	 */
	private Thread jobThread = null;

	public AutoPatchJobThread(
		PatchFlowUtils.QuadFunction<PatchJob, PatchConfig, DeployMode, UpgLogger, RunAutoPatchJob> dispatcherCreator,
		PatchConfig config, 
		PatchJob job,
		UpgLogger logger) {
		super(job, logger);
		this.config = config;
		this.logger = logger;
		final var settings = PatchSettings.getInstance();
		this.globalLogger = settings.getLogger();
		Language lang = Language.getInstance();
		this.globalLogger.info(lang.entxt("AUD_3", getJob().getJobId(), getJob().getOracleSid()));
		this.globalLogger.info(lang.entxt("JM_JOB_UPDATE", getJob().toString()));
		// Log build information
		Utilities.printBuildInfo(logger, settings.getBuild());
		logger.infoBoth("LPF_PATCHES", PatchUtilities.getPatchFileList(
			PatchUtilities.getPatches(job).orElse(Collections.emptyList())));
		new JobLogger<>(getJob(), config, logger, PatchStage.PENDING).log();
		// The dispatcher is built last, after all logging; its deploy mode comes from the global
		// settings, not from the passed config.
		this.dispatcher = dispatcherCreator.apply(job, config, settings.getDepMode(), logger);
	}

	@Override
	public void run() {
		try {
			this.jobThread = Thread.currentThread();
			this.run_();
		} finally {
			this.jobThread = null;
		}
	}
	
	public void run_() {
		// Initialization sits outside the try, so an exception here leaves run_ without any status
		// update, Examiner report or final logging.
		initializeJob(config, PatchStage.PENDING, PatchContext.job_was_restored, logger, globalLogger);
		try {
			dispatcher.runJob();
			setJobSuccessful(PatchStage.COMPLETED);
			Examiner.getExaminer().jobSuccess(job);
		}catch(JobAbortRequest | UserAbortRequest jar) {
			Examiner.getExaminer().jobException(job, jar);
			logger.warnBoth("ADF_M1", getJob().getJobId());
			updateStatusAndMessage(Status.STOPPED,"");
		}catch(Throwable e) {
			Examiner.getExaminer().jobException(job, e);
			updateStatusAndMessage(Status.ERROR, 
					e.getMessage() != null ? e.getMessage() : Utilities.getClassName(e.getClass()));
			final String errorDetails = Utilities.formatTraceAutoPatch(e);
			
			updateErrorDetails(errorDetails);
			logger.errorBoth("RUNTIME_EXCEPTION", getJob().getStageName(), getJob().getDbName(), errorDetails);
			globalLogger.errorBoth("RUNTIME_EXCEPTION", getJob().getStageName(), getJob().getDbName(), errorDetails);
		} finally {
			// The Examiner JSON is written on every outcome, success, stop or error.
			Examiner.getExaminer().writeJson();
		}
		// The nested finally ensures the operation is set to STOPPED even if final logging throws.
		try {
			final var jobsTable =
				((AutoPatchMain)AutoPatchMain.getInstance()).jobsTable;
			finalJobLogging(jobsTable, config, logger, globalLogger);
		} finally {
			updateOperation(Operation.STOPPED);
		}
	}

	@Override
	public void setFuture(ScheduledFuture<?> future) {
		this.future = future;

	}

	@Override
	public Optional<ScheduledFuture<?>> getFuture() {
		return Optional.ofNullable(future);
	}

	@Override
	public Optional<Thread> getJobThread() {
		return Optional.ofNullable(jobThread);
	}

	@Override
	public boolean isRunning() {
		// Both conditions must hold: a thread inside run and a current stage in the dispatcher's
		// definition.
		return getJobThread().isPresent() && dispatcher.getDefinition().getCurrentStage().isPresent();
	}

	@Override
	public void stopNow() {
		dispatcher.stopNow();
	}

	@Override
	public void updateStatusReport(Status status, String cause, String reason, String info, String errorDetails) {
		// ERROR and STOPPED both take the error path, with an empty action and the execution-error
		// flag set to true; every other status is reported as success.
		if (status == Status.ERROR || status == Status.STOPPED) {
			progress.updateProgressStatusError(cause, reason, "", info, true, errorDetails);
		} else {
			progress.updateProgressStatusSuccess();
		}
	}
	
}
