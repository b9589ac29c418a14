/*
 * Runs post-upgrade checks and then post-upgrade fixups for one container. First it closes the PDB
 * and reopens it in normal restricted mode. It then reads the container's fixup list from the
 * per-container context and, only if that list is non-empty, hands work to the checks runner and
 * then to the fixups runner, saving a fresh progress state and the current stage before each one.
 * Afterwards it reopens the PDB in a mode chosen by container name and configuration, and marks
 * the container FINISHED. Both runners are built with the same job id, logger, config and
 * container name, and stopNow forwards to both of them.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ContainerExecutor extends BackBone implements Stoppable {
	private final Language lang = Language.getInstance();                      //progress language
	private final UpgLogger logger;
	private final UpgradeConfig uc;
	private final String conName;
	private final Stage stage = Stage.POSTCHECKS;
	/**
	 * Both runners are created once in the constructor, so stopNow can reach them even before
	 * execute has started them.
	 */
	private final LightPostUpgChecksRunner lcr;
	private final LightPostUpgFixupRunner lfr;

	public ContainerExecutor(String conName, UpgradeConfig uc, UpgLogger logger, int jobId) {
		super(jobId);
		this.logger = logger;
		this.uc = uc;
		this.conName = conName;
		this.lcr = new LightPostUpgChecksRunner(jobId, logger, uc, conName);
		this.lfr = new LightPostUpgFixupRunner(jobId, logger, uc, conName);
	}

	public void execute() {
		logger.info(lang.entxt("START"));
		// This runs before the fixup list is looked at, so the PDB is restarted even when there
		// turns out to be nothing to do.
		openThePDBInRW();                                                                                                  //open PDB in RW before postchecks

		logger.info(lang.entxt("DUT_M7", this.conName));

		// Step0: check if we have fixups for this container
		List<FxEntry<Stage>> fixUps = getFixUpsForContainer();
		// An empty list, including a missing context entry, ends execute here. In that case the
		// container is not marked FINISHED and openPdbAfterPostFixUps is skipped, so the PDB stays
		// in the mode openThePDBInRW left it in.
		if (fixUps.isEmpty()) {
			logger.info(lang.entxt("DUT_M3", this.conName));
			return;
		}

		try {
			// Step1: run postchecks
			logger.info(lang.entxt("DUT_M5", this.conName));
			// A new ComposedState replaces any earlier checks progress, and the stage is saved
			// before the runner starts, so the context shows POSTCHECKS while the checks run.
			saveToConName(this.conName, ContextValues.progress_postchecks, new ComposedState());
			saveToConName(this.conName, ContextValues.container_stage, Stage.POSTCHECKS);

			lcr.executeCheckInContainer();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Fixups run in their own try block, so an exception from the checks (for example a
		// missing steady_data entry) is only logged and does not stop the fixups step.
		try {
			// Step2: run postupgrade fixups
			logger.info(lang.entxt("DUT_M6", this.conName));
			saveToConName(this.conName, ContextValues.progress_postfixups, new ComposedState());
			saveToConName(this.conName, ContextValues.container_stage, Stage.POSTFIXUPS);

			lfr.executeFixupsInContainer();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// This is reached whether or not either step threw, so the container is always reopened
		// and marked FINISHED once a non-empty fixup list exists.
		openPdbAfterPostFixUps();                                                 //make PDB accessible with connects

		saveToConName(this.conName, ContextValues.container_status, Status.FINISHED);

		logger.info(lang.entxt("END"));
	}

	private void openThePDBInRW() {
		logger.info(lang.txt("START"));
		// The root container is never restarted here; only PDBs are cycled.
		if (conName.equals("CDB$ROOT")) {
			return;
		}
		try {
			Database db = Database.useSmartDB(logger, uc, stage);                   //open one connection to the database
			// When patching in normal mode, a PDB that is already READ WRITE is left open and not
			// restarted.
			if (uc.isPatchingInNormalMode() && db.getDbOpenMode(conName) == DBOpenMode.READ_WRITE) {
				logger.info(lang.entxt("PATCH_NOT_CLOSE", conName));
				return;
			}

			logger.info(lang.entxt("CE_M1", db.getDbStatus(conName).getColumnVal(), this.conName));
			logger.info(lang.entxt("CE_M2", db.getDbOpenMode(conName).getColumnVal(), this.conName));
			// The status and open mode are logged before and after the shutdown and restricted
			// reopen, so the log shows the transition.
			db.shutDownDatabase(conName);
			db.dbOpenPdbNormalRestricted(conName);
			logger.info(lang.entxt("CE_M3", db.getDbStatus(conName).getColumnVal(), this.conName));
			logger.info(lang.entxt("CE_M4", db.getDbOpenMode(conName).getColumnVal(), this.conName));

		} catch (Exception e) {
			// A failure to restart is only logged, and execute goes on to the checks anyway.
			logger.error(e.getMessage(), e);
		}
		logger.info(lang.txt("END"));
	}

	private void openPdbAfterPostFixUps() {
		logger.info(lang.txt("START"));
		if (conName.equals("CDB$ROOT")) {
			return;
		}

		try {
			Database db = Database.useSmartDB(logger, uc, stage);                   //open one connection to the database
			logger.info(lang.entxt("CE_M1", db.getDbStatus(this.conName).getColumnVal(), this.conName));
			logger.info(lang.entxt("CE_M2", db.getDbOpenMode(this.conName).getColumnVal(), this.conName));

			// The seed PDB is always put back to READ ONLY, and none of the later branches apply
			// to it.
			if (conName.equals("PDB$SEED")) {
				db.shutDownDatabase(conName);
				db.dbOpenPDB(DBOpenMode.READ_ONLY, conName);
				return;
			}

			// When patching in normal mode the PDB is left as it is, and pdbupg_state records the
			// CE_M6 text.
			if (uc.isPatchingInNormalMode()) {
				logger.infoBoth("CE_M5", conName);
				saveToConName(this.conName, ContextValues.pdbupg_state, lang.txt("CE_M6"));
				return;
			}

			// If the MAKE_PDBS_AVAILABLE tune setting is present, whatever its value, restricted
			// mode is cleared without a restart.
			Optional<String> pdbsAvailableOpc = uc.getTuneSetting(TuneSetting.MAKE_PDBS_AVAILABLE);
			if (pdbsAvailableOpc.isPresent()) {
				logger.infoBoth("CE_M5", conName);
				DBUtils.clearRestrictedModeFromPDB(this.uc, this.conName, this.stage, logger);
				saveToConName(this.conName, ContextValues.pdbupg_state, lang.txt("CE_M6"));
				return;
			}

			// Otherwise the PDB is restarted in normal restricted mode, and pdbupg_state records
			// the CE_M7 text instead.
			db.shutDownDatabase(conName);
			db.dbOpenPdbNormalRestricted(conName);
			saveToConName(this.conName, ContextValues.pdbupg_state, lang.txt("CE_M7"));
			logger.info(lang.entxt("CE_M3", db.getDbStatus(this.conName).getColumnVal(), this.conName));
			logger.info(lang.entxt("CE_M4", db.getDbOpenMode(this.conName).getColumnVal(), this.conName));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info(lang.txt("END"));
	}

	private List<FxEntry<Stage>> getFixUpsForContainer() {
		logger.info(lang.entxt("START"));

		// An absent entry gives an empty list, which execute treats the same as having no fixups.
		// A present list is returned as the object the context holds.
		Optional<List<FxEntry<Stage>>> opcEntries = getFromConName(this.conName, ContextValues.fix_ups_list);
		if (!opcEntries.isPresent()) {
			logger.info(lang.entxt("DUT_M3", this.conName));
			return Collections.emptyList();
		}

		List<FxEntry<Stage>> postFixUps = opcEntries.get();
		logger.info(lang.entxt("FTM_M20", this.conName, postFixUps.size()));

		logger.info(lang.entxt("END"));
		return postFixUps;
	}

	@Override
	public void stopNow() {
		// This can be called while execute is running; each runner ignores the call until its
		// inspector exists.
		logger.info(lang.entxt("START"));
		lcr.stopNow();
		lfr.stopNow();
		logger.info(lang.entxt("END"));
	}
}
