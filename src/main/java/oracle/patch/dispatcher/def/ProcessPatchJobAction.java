/*
 * Base for stage actions that run external processes. init builds the stage logger and then an
 * ExecuteProcess for the environment chosen by selectDB. stopNow asks that executor to destroy all
 * its processes.
 */
package oracle.patch.dispatcher.def;

import java.time.LocalDateTime;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.ExecutionEnv.SelectDB;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;

public abstract class ProcessPatchJobAction extends PatchJobAction {

	protected ExecuteProcess process;
	private final SelectDB selectDB;
	/**
	 * Set at construction, so the first keepJobUpdated call afterwards pulses at once.
	 */
	private LocalDateTime nextUpdate = LocalDateTime.now();

	public ProcessPatchJobAction(PatchConfig config, PatchJob job, UpgLogger jobLogger, SelectDB selectDB) {
		super(config, job, jobLogger);
		this.selectDB = selectDB;
	}

	@Override
	public final void init(PatchJobStage jobStage) throws CommonException {
		// Must run first, because ExecuteProcess receives the stage logger, which is null until
		// super.init sets it.
		super.init(jobStage);
		this.process = new ExecuteProcess(ExecutionEnv.getEnv(config, selectDB), logger);
	}

	protected void keepJobUpdated(String message) {
		// Pulses at most once per minute; calls inside that window do nothing.
		if (LocalDateTime.now().isAfter(nextUpdate)) {
			pulse();
			nextUpdate = LocalDateTime.now().plusMinutes(1);
		}
	}

	@Override
	public final void stopNow() {
		// Before init the process is null, so stopNow then does nothing.
		Optional.ofNullable(this.process).ifPresent(ExecuteProcess::destroyAllProcesses);
	}

	@Override
	public void startThreads() {

	}

	@Override
	public void stopThreads() {

	}

}
