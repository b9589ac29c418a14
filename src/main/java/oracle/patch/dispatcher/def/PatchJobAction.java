/*
 * Base for one patching stage's work. init builds a per-stage log file and logger. executeStage
 * then reports 5% progress, runs the subclass's executePatchStage and stops that logger on every
 * exit. init must come before executeStage, because the stage logger is null until it runs.
 */
package oracle.patch.dispatcher.def;

import java.io.IOException;
import java.nio.file.Path;

import oracle.commons.dispatcher.JobStageAction;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.PatchBackBone;
import oracle.patch.pojo.PatchJob;

public abstract class PatchJobAction extends PatchBackBone implements JobStageAction<CommonException> {
	protected final PatchConfig config;
	/**
	 * Stage-level logger, which is null between construction and init.
	 */
	protected UpgLogger logger;
	protected final Language lang = Language.getInstance();

	public PatchJobAction(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
		super(job, jobLogger);
		this.config = config;
		this.logger = null;
	}

	public abstract boolean executePatchStage() throws CommonException;

	public void init(PatchJobStage jobStage) throws CommonException {
		try {
			this.logger = createStageLogger(this.config, jobStage);
		} catch (IOException e) {
			throw new IO100(e);
		}
	}
	
	@Override
	public final boolean executeStage() throws CommonException {
		try {
			progress.updateProgressPercentage(5);
			return executePatchStage();
		}
		catch (Exception e) {
			logger.errorBoth(e, "UNEXPECTED_ERR");
			throw e;
		}
		finally {
			logger.stopStageLogger();
		}
	}

	private UpgLogger createStageLogger(PatchConfig config, PatchJobStage jobStage) throws IOException {
		Directory directory = jobStage.getStage().getDirectory();
		// For stage PRECHECKS this gives "PRECHECKS.log", which is lowercased below to
		// "prechecks.log" inside the stage's configured directory.
		String logName = String.format("%s.log", jobStage.getStage().name());
		Path newLogger = config.getPath(directory).resolve(logName.toLowerCase());
		return createUpgLogger(newLogger);
	}

	private UpgLogger createUpgLogger(Path logger) {
		// super.logger is the inherited logger, not the stage field of the same name. It supplies
		// the shared local and incident loggers and the debug flag for the new logger.
		UpgLogger jobLogger = super.logger;

		return new UpgLoggerBuilder(logger).shareLocalLoggers(jobLogger).shareIncidentLoggers(jobLogger)
				.debug(jobLogger.isDebug()).create();
	}

}
