/*
 * Builds, for one upgrade level, the list of per-PDB upgrade tasks that a caller runs later.
 * createPdbUpgradeList takes PDB names from the cached distributed-upgrade list when one is
 * present, otherwise from the configuration, and hands each name to a level-specific method. Those
 * methods skip PDBs whose success/failure context entry already reads "0", marking their progress
 * as complete, and otherwise append a PdbThreads task that shares the one dbUpgThreads handler.
 * Levels two and three first open the application root through DbUpgOpen so its clone list can be
 * queried, and any SQL failure ends the whole build as UPG1412.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.commons.pojo.UpgradeLevel;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1412;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * DB Upgrade Call tree. This class packs the PDB upgrade tasks of an upgrade
 * level into a single list.
 */

public final class DbUpgCallList extends BackBone {
	// Language handle, for messages
	private final Language lang = Language.getInstance();

	// Are we patching?
	private final boolean isRu;
	/**
	 * Its prefix is part of the success/failure context key that isPdbUpgraded looks up for every
	 * PDB.
	 */
	private final DatapatchRu datapatchRu;
	private final Database database;
	private final UpgradeConfig upgCfg;
	private final UpgLogger logger;
	/** Handler for DbUpgOpen class */
	private final DbUpgOpen dbUpgOpen;
	/** Handler for DbUpgThreads */
	private final DbUpgThreads dbUpgThreads;

	/**
	 * DatapatchRu is built from getJob().getStage(), so the job for jobId must already resolve
	 * once super(jobId) returns.
	 */
	public DbUpgCallList(Database database, UpgradeConfig upgCfg, UpgLogger logger, int jobId, DbUpgOpen dbUpgOpen,
			DbUpgThreads dbUpgThreads) {
		super(jobId);
		this.database = database;
		this.upgCfg = upgCfg;
		this.logger = logger;
		this.dbUpgOpen = dbUpgOpen;
		this.dbUpgThreads = dbUpgThreads;
		this.isRu = upgCfg.isRunRu();
		this.datapatchRu = new DatapatchRu(upgCfg, logger, getJob().getStage());
	}

	/**
	 * For each PDB, run level specific process
	 * depending on (pdb, upgradeLevel in {1,2,3,4}), add corresponding jobs to
	 * Callable list
	 * 
	 * @param upgradeLevel
	 * @param dbUpgUtils
	 * @return upgrade task to be run
	 * @throws AutoUpgException
	 */
	public List<Callable<Integer>> createPdbUpgradeList(UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils)
			throws AutoUpgException {

		String msgloc = "";
		String msgerr = "";
		boolean isException = false;

		// Print a start message
		logger.info(lang.entxt("START"));

		final List<Callable<Integer>> pdbUpgTasks = new ArrayList<>();
		// A cached list, when present, wins over the configuration even if it is empty; an empty
		// list returns no tasks and never reaches the level check.
		Optional<List<String>> distributedUpgList = getFromCache(ContextValues.dupg_pdb_list);
		List<String> pdbList = distributedUpgList
								.orElseGet(() -> upgCfg.getPdbNamesList(Stage.DBUPGRADE));
		// FOR EACH PDB FROM PDB LIST
		for (String pdbName : pdbList) {
			logger.info(lang.entxt("DUCL_M1", pdbName));
			try {
				switch (upgradeLevel) {
				case ONE_PDBS_AND_APPROOT:
					// RUN LEVEL ONE
					processPdbsLevel1(pdbName, pdbUpgTasks, upgradeLevel, dbUpgUtils);
					break;
				case TWO_APPROOT_CLONES:
				case THREE_COMPILE_APPROOT_CLONES:
					// RUN LEVEL TWO OR THREE
					processPdbsLevel2And3(pdbName, pdbUpgTasks, upgradeLevel, dbUpgUtils);
					break;
				case FOUR_APP_PDBS:
					// RUN LEVEL FOUR
					processPdbsLevel4(pdbName, pdbUpgTasks, upgradeLevel, dbUpgUtils);
					break;
				// Any other level, such as ZERO_ROOT, aborts on the first PDB with UPG1412 naming
				// the database and level; it is not an SQLException, so it passes the catch below.
				default:
				UPG1412 upg1412 = new UPG1412();
				upg1412.setStatusErrorMsg(lang.txt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name()));
				throw upg1412;
			}
			}
			// CATCH SQL EXCEPTION
			catch (SQLException e) {
				// One failed query stops the whole build and discards tasks already collected;
				// when the exception has a null or empty message, the stack trace is used instead.
				String errorMessage = lang.txt("DBAPP_QUERY_FAILED", pdbName);
				if (e.getMessage() != null && !e.getMessage().equals("")) {
					msgerr = e.getMessage();
				} else {
					msgerr = Arrays.toString(e.getStackTrace());
				}
				errorMessage = errorMessage + " " + msgerr;
				UPG1412 upg1412 = new UPG1412();
				upg1412.setStatusErrorMsg(errorMessage);
				throw upg1412;
			} finally {
				// PRINT STOP MESSAGE
				logger.info(lang.entxt("STOP"));
			}
		}
		// FOR EACH END
		return pdbUpgTasks;
	}

	/**
	 * Checks whether the pdb was already upgraded by checking its success/failure
	 * entry in the job context
	 * 
	 * @param pdbName
	 * @param dbUpgUtils
	 * @return true if the pdb is already upgraded, false otherwise
	 */
	private boolean isPdbUpgraded(String pdbName, DbUpgUtils dbUpgUtils) {
		// Check for successfailure phase and ensure its success
		Optional<String> key = getJobContext(
				dbUpgUtils.getSuccessFailureName(pdbName, upgCfg.getDbName(), datapatchRu.getPrefix()));
		// Only the exact value "0" counts as done; a missing key or any other value, such as "1",
		// leaves the PDB to be queued again.
		if (key.isPresent() && key.get().equals(Integer.toString((0)))) {
			String msg1 = (isRu) ? "PDB_ALREADY_PATCHED" : "PDB_ALREADY_UPGRADED";
			logger.info(lang.entxt(msg1, pdbName), lang.txt(msg1, pdbName));
			// Saves progress 100 so the PDB shows as finished even though no task will run for it.
			setPDBCompletedStage(pdbName, job);
			return true;
		}
		return false;
	}

	/**
	 * Child method for processing PDB list on BASIS OF UPGRADE LEVEL = 1
	 * 
	 * @param pdb
	 * @param pdbUpgTasks
	 * @param upgradeLevel
	 * @param dbUpgUtils
	 * @throws SQLException
	 */
	private void processPdbsLevel1(final String pdb, final List<Callable<Integer>> pdbUpgTasks,
			final UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils) throws SQLException {
		// PDB is not already upgraded and also level1 is true
		if (!isPdbUpgraded(pdb, dbUpgUtils) && database.isLevel1(pdb)) {
			String msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
			logger.info(msgeng);
			pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, upgradeLevel));
		} else {
			String msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
			logger.info(msgeng);
		}
	}

	/**
	 * Child method for processing PDB list on BASIS OF UPGRADE LEVEL = 2 or 3
	 * 
	 * @param pdb
	 * @param pdbUpgTasks
	 * @param upgradeLevel
	 * @param dbUpgUtils
	 * @throws AutoUpgException
	 * @throws SQLException
	 */
	private void processPdbsLevel2And3(final String pdb, final List<Callable<Integer>> pdbUpgTasks,
			final UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils) throws AutoUpgException, SQLException {
		final String appRootClonePdbs;
		// Open application root, to populate the PDB list
		dbUpgOpen.openAppRoot(database, pdb, upgradeLevel);

		appRootClonePdbs = database.isLevel2or3(pdb); // csv list of app root clone pdb's, or null
		if (appRootClonePdbs != null) {
			// break csv to pdbs
			final String[] pdbNames = appRootClonePdbs.split(",");
			// foreach pdb inside a csv
			for (final String pdbName : pdbNames) {
				
				// split keeps empty inner entries, so "A,,B" yields "A", "", "B" and the blank is
				// skipped; names are not trimmed, so "A, B" gives " B".
				if(pdbName!=null && !pdbName.equals(""))
				{
				// PDB is not already upgraded
				if (!isPdbUpgraded(pdbName, dbUpgUtils)) {
					String msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdbName);
					logger.info(msgeng);
					pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdbName, upgCfg, logger, upgradeLevel));
				} else {
					String msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdbName);
					logger.info(msgeng);
				}
				}
			}
		} else {
			// A null result means this PDB has no application root clones, so nothing is queued
			// for it.
			String msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
			logger.info(msgeng);
		}
	}

	/**
	 * Child method for processing PDB list on BASIS OF UPGRADE LEVEL = 4
	 * 
	 * @param pdb
	 * @param pdbUpgTasks
	 * @param upgradeLevel
	 * @param dbUpgUtils
	 * @throws SQLException
	 */
	private void processPdbsLevel4(final String pdb, final List<Callable<Integer>> pdbUpgTasks,
			final UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils) throws SQLException {
		// Same order as level one: the done check and its progress update come before the isLevel4
		// query.
		if (!isPdbUpgraded(pdb, dbUpgUtils) && database.isLevel4(pdb)) {
			String msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
			logger.info(msgeng);
			pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, upgradeLevel));
		} else {
			String msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
			logger.info(msgeng);
		}
	}

	/**
	 * Stores a SimpleState at progress 100 under progress_dbupgrade for the given PDB in the job's
	 * store.
	 */
	protected static void setPDBCompletedStage(String pdb, UpgradeJob upgradeJob) {
		SimpleState state = SimpleState.newInstance();
		state.updateProgress(100);
		upgradeJob.saveToDB(pdb, ContextValues.progress_dbupgrade, state);
	}
}
