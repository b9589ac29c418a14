/*
 * Runs the POSTCHECKS stage for a single container. It requires steady data in the container's
 * context, ensures the postchecks directory exists, and builds a DBUpgradeInspector from the
 * config, the job, state utils, the temp directory, the three pfile locations and the postchecks
 * log base. It then runs the checks for this container and merges the results into the job cache
 * under proactive_postcheck. The inspector is kept in a field so that stopNow can halt a run that
 * is in progress.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class LightPostUpgChecksRunner extends BackBone implements Stoppable {
	private final Language lang = Language.getInstance();  //progress language
	private final UpgLogger logger;
	private final UpgradeConfig uc;
	private final String conName;
	private final Stage stage;
	/**
	 * This holds the results of the last completed executeChecks call and stays null until one
	 * finishes.
	 */
	private Map<String, List<CheckResult<Stage>>> results;
	/**
	 * This stays null until executeCheckInContainer builds it, and stopNow does nothing before
	 * that point.
	 */
	private DBUpgradeInspector<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbui = null;

	public LightPostUpgChecksRunner(int jobId, UpgLogger logger, UpgradeConfig uc, String conName) {
		super(jobId);
		this.logger = logger;
		this.uc = uc;
		this.conName = conName;
		this.stage = Stage.POSTCHECKS;
	}

	public void executeCheckInContainer() throws IO102, COM110 {
		logger.info(lang.txt("START"));

		Optional<SteadyData<UpgradeConfig, Stage>> opcData = getFromConName(conName, ContextValues.steady_data);
		// Missing steady data raises an unchecked exception before any directory or inspector is
		// created; ContainerExecutor catches it and logs it.
		if (!opcData.isPresent()) {
			throw new IllegalStateException();
		}
		SteadyData<UpgradeConfig, Stage> steadyData = opcData.get();

		// First make sure postchecks directory is created
		try {
			// createDirectories does not fail if the directory already exists; any IOException is
			// wrapped in IO102.
			Files.createDirectories(Paths.get(uc.path(UpgradeDirectory.POSTCHECKS_DIR.name())));
		} catch (IOException ioE) {
			throw new IO102(ioE);
		}

		dbui = DBUIBuilder.newInstance(uc, (UpgradeJob) getJob(), logger).stage(stage)
				.steadyData(steadyData)
				.setDbiUtils(StateUtils.newInstance(getJob(), uc, stage, logger))
				.tempDir(uc.getPath(Directory.TEMP_DIR))
				.before(PFileLocation.getBeforePFileLocation(uc))
				.during(PFileLocation.getDuringPFileLocation(uc))
				.after(PFileLocation.getAfterPFileLocation(uc))
				.logsBase(uc.getPath(UpgradeDirectory.POSTCHECKS_DIR))
				.create();

		try {
			results = dbui.executeChecks(conName, stage);
		} catch (InterruptedException e) {
			// After an interrupt the flag is restored and the method returns without merging, so
			// the cached checks stay as they were.
			Thread.currentThread().interrupt();
			return;
		}

		updateChecksResult();
		logger.info(lang.txt("END"));
	}

	private void updateChecksResult() {
		UpgradeJob job = getJob();
		Optional<Map<String, java.util.List<CheckResult<Stage>>>> checkResults =
				job.getFromCache(ContextValues.proactive_postcheck);

		// putAll lets this run's keys replace matching ones. For example, a cache of {A:[x]}
		// merged with results {A:[y], B:[z]} becomes {A:[y], B:[z]}, and that map is saved back
		// under the same key.
		if (checkResults.isPresent()) {
			checkResults.get().putAll(results);
			job.saveToCache(ContextValues.proactive_postcheck, checkResults.get());
		} else {
			job.saveToCache(ContextValues.proactive_postcheck, results);
		}
	}

	@Override
	public void stopNow() {
		if (dbui != null) {
			dbui.stopNow();
		}
	}
}
