/*
 * Runs the POSTFIXUPS stage for a single container. It ensures the postfixups directory exists,
 * builds a DBUpgradeInspector from the container's steady data and the same config-derived paths
 * the checks runner uses, and passes it a map that holds only this container's fixup list.
 * Whatever the inspector's fixup queue holds afterwards is merged into the job cache under
 * proactive_postfixup, even if the run failed or was interrupted. The inspector is kept in a field
 * so that stopNow can halt a run that is in progress.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class LightPostUpgFixupRunner extends BackBone implements Stoppable {
	private final Language lang = Language.getInstance();                    //progress language
	private final UpgLogger logger;
	private final UpgradeConfig uc;
	private final String conName;
	private final Stage stage;
	private DBUpgradeInspector<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbui = null;

	public LightPostUpgFixupRunner(int jobId, UpgLogger logger, UpgradeConfig uc, String conName) {
		super(jobId);
		this.logger = logger;
		this.uc = uc;
		this.conName = conName;
		this.stage = Stage.POSTFIXUPS;
	}

	public void executeFixupsInContainer() throws IO102 {
		logger.info(lang.txt("START"));
		// First make sure postfixups directory is created
		try {
			// The directory is created before steady data is checked, so it exists even when the
			// orElseThrow below fails.
			Files.createDirectories(Paths.get(uc.path(UpgradeDirectory.POSTFIXUPS_DIR.name())));
		} catch (IOException ioE) {
			throw new IO102(ioE);
		}

		Optional<SteadyData<UpgradeConfig, Stage>> opcData = getFromConName(conName, ContextValues.steady_data);

		dbui = DBUIBuilder.newInstance(uc, (UpgradeJob) getJob(), logger).stage(stage)
				.steadyData(opcData.orElseThrow(IllegalStateException::new))
				.setDbiUtils(StateUtils.newInstance(getJob(), uc, stage, logger))
				.tempDir(uc.getPath(Directory.TEMP_DIR))
				.before(PFileLocation.getBeforePFileLocation(uc))
				.during(PFileLocation.getDuringPFileLocation(uc))
				.after(PFileLocation.getAfterPFileLocation(uc))
				.logsBase(uc.getPath(Directory.POSTFIXUPS_DIR))
				.create();

		// The map is built inside the try block, so a missing fix_ups_list entry is logged here
		// rather than thrown to the caller.
		try {
			Map<String, java.util.List<FxEntry<Stage>>> map = createFixUpsMap();
			dbui.executeFixupsInContainer(map, stage);
		} catch (InterruptedException ie) {
			// Unlike the checks runner, an interrupt does not return early; the interrupt flag is
			// restored and the results are still merged.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// This runs after success, failure or interrupt alike, storing whatever getFixUpsQueue
		// holds at that moment.
		updateFixupsResult();
		logger.info(lang.txt("END"));
	}

	private void logFixups(Map<String, List<FxEntry<Stage>>> map) {
		logger.info(lang.txt("START"));
		// Each container name is logged, followed by one block with one fixup entry per line.
		for (String conNameX : map.keySet()) {
			logger.info(lang.txt("UOSP_M2", conNameX));
			StringBuilder sb = new StringBuilder();
			for (FxEntry<Stage> fx : map.get(conNameX)) {
				sb.append(fx).append(Constants.NEW_LINE);
			}
			logger.info(sb.toString());
		}
		logger.info(lang.txt("END"));
	}

	private Map<String, List<FxEntry<Stage>>> createFixUpsMap() {
		logger.info(lang.txt("START"));
		Map<String, List<FxEntry<Stage>>> map = new HashMap<>();

		Optional<List<FxEntry<Stage>>> opcEntries = getFromConName(this.conName, ContextValues.fix_ups_list);
		// The map always holds exactly one key, this container, because the inspector takes a map
		// from container name to fixup list.
		map.put(this.conName, opcEntries.orElseThrow(IllegalStateException::new));

		logFixups(map);
		logger.info(lang.txt("END"));
		return map;
	}

	private void updateFixupsResult() {
		UpgradeJob job = getJob();

		Optional<Multimap<String, FixupResult>> fixupResults =
				job.getFromCache(ContextValues.proactive_postfixup);

		// On the first run the queue itself is cached; after that it is added into the cached
		// multimap, which is then saved back.
		if (fixupResults.isPresent()) {
			fixupResults.get().putAll(dbui.getFixUpsQueue());
			job.saveToCache(ContextValues.proactive_postfixup, fixupResults.get());
		} else {
			job.saveToCache(ContextValues.proactive_postfixup, dbui.getFixUpsQueue());
		}
	}

	@Override
	public void stopNow() {
		// The null check covers a stop that arrives before the inspector has been built.
		if (dbui != null) {
			dbui.stopNow();
		}
	}
}
