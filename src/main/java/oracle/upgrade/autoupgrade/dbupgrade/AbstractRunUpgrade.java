package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.errors.UPG1404;
import oracle.upgrade.autoupgrade.utils.errors.UPG1405;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Defines attributes and methods common for all upgrade types. This class
 * contains several abstract methods that must be implemented by the subclass.
 * 
 */
public abstract class AbstractRunUpgrade extends BackBone {

	protected final Language lang = Language.getInstance();
	protected final UpgradeSettings settings = UpgradeSettings.getInstance();
	protected final List<String> runCommand = new ArrayList<String>();
	protected ExecutorService service;
	protected Future<Integer> task;
	private final String msg1;
	protected String keystoreAlias = null;
	protected final String containerName;
	protected final Database database;
	protected final UpgradeConfig upgCfg;
	protected final UpgLogger logger;
	protected final CheckForErrors checkForErrors;
	protected final File resumeFile;
	protected final String formattedDate;
	protected final DbUpgUtils dbUpgUtils;
	protected final boolean isRu;
	private final int jobId;
	private final String dbNameDsp;

	/**
	 * Method unimplemented in this class. Method that runs the activities
	 * requested before the upgrade is executed.
	 * 
	 * @return Integer with the error code.
	 * 
	 */
	protected abstract int beforeUpgrade();

	/**
	 * Method unimplemented in this class. Method that runs the upgrade.
	 * 
	 * @return Integer with the error code.
	 * 
	 */
	protected abstract int startUpgrade();

	/**
	 * Method unimplemented in this class. Method that runs the activities
	 * requested after the upgrade is executed.
	 * 
	 * @return Integer with the error code.
	 */
	protected abstract int afterUpgrade();

	/**
	 * Constructor for the AbstractRunUpgrade class that initializes the object
	 * with the job id.
	 * 
	 * @param containerName
	 *            Name of the container where the upgrade should be executed. In
	 *            the case of Upgrade executed on non-CDB systems, this
	 *            parameter has not be considered.
	 * @param database
	 *            Database POJO representing the database the upgrade will be
	 *            executed on.
	 * @param upgCfg
	 *            UpgradeConfig POJO containing information about the upgrade to
	 *            be executed.
	 * @param logger
	 *            UpgLogger with which to write messages to the log.
	 * @param checkForErrors
	 *            CheckForErrors where to add errors and warnings occurred
	 *            during the upgrade.
	 * @param resumeFile
	 *            File representing the Upgrade steps to resume in case of
	 *            previous errors.
	 * @param formattedDate
	 *            String containing a formatted date.
	 * @param dbUpgUtils
	 *            DbUpgUtils object with common utils for database upgrades.
	 * @param jobId
	 *            Id of the current job being executed
	 */
	public AbstractRunUpgrade(final String containerName, final Database database, final UpgradeConfig upgCfg,
			final UpgLogger logger, final CheckForErrors checkForErrors, final File resumeFile,
			final String formattedDate, final DbUpgUtils dbUpgUtils, final int jobId) {
		super(jobId);
		this.containerName = containerName;
		this.database = database;
		this.upgCfg = upgCfg;
		this.logger = logger;
		this.checkForErrors = checkForErrors;
		this.resumeFile = resumeFile;
		this.formattedDate = formattedDate;
		this.dbUpgUtils = dbUpgUtils;
		this.jobId = jobId;
		isRu = upgCfg.isRunRu();
		msg1 = isRu ? "PATCH_OPERATION" : "UPGRADE_OPERATION";

		this.dbNameDsp = this.containerName != null ? this.upgCfg.getDbName() + "-" + this.containerName
				: this.upgCfg.getDbName();

	}

	protected int taskGet() {
		String msgerr = lang.txt("NONE");
		String errorMessage = "";
		boolean isException = false;
		int retStat = 0;
		String msgeng = "", msgloc = "";
		logger.info(lang.entxt("START"));
		try {
			retStat = task.get();
		} catch (ExecutionException e) {
			retStat = 1;
			msgeng = lang.entxt("UPGRADE_EXCEPTION", dbNameDsp);
			msgloc = lang.txt("UPGRADE_EXCEPTION", dbNameDsp);
			errorMessage = new UPG1404().getError() + "#" + msgloc;
			logger.error(msgeng, e, msgloc);

			if (e.getMessage() != null && !e.getMessage().equals("")) {
				msgerr = e.getMessage();
			} else {
				msgerr = Arrays.toString(e.getStackTrace());
			}
			errorMessage = errorMessage + " | " + msgerr;
			isException = true;
			progress.updateProgressStatusError(msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true,
					msgerr);
			database.dbAbortUpgrade(jobId, getJob().getStage(), containerName);
			updateDetails(msgloc);

		} catch (InterruptedException e) {
			retStat = 1;
			msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNameDsp);
			msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNameDsp);

			errorMessage = new UPG1405().getError() + "#" + msgloc;
			logger.error(msgeng, e, msgloc);
			if (e.getMessage() != null && !e.getMessage().equals("")) {
				msgerr = e.getMessage();
			} else {
				msgerr = Arrays.toString(e.getStackTrace());
			}
			errorMessage = errorMessage + " | " + msgerr;
			isException = true;
			progress.updateProgressStatusError(msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true,
					msgerr);
			database.dbAbortUpgrade(jobId, getJob().getStage(), containerName);
			updateDetails(msgloc);
			Thread.currentThread().interrupt();
		} finally {

			if (service != null) {
				service.shutdownNow();
			}

			// error management
			if (retStat != 0) {
				// non zero return status
				String msg2 = isRu ? "PATCH_FAILED" : "UPGRADE_FAILED";
				msgloc = lang.txt(msg2, dbNameDsp);
				msgeng = lang.entxt(msg2, dbNameDsp);

				updateDetails(msgloc);
				logger.error(msgeng, msgloc);

				// Error is not an exception, so no error message was set by
				// the catch
				if (!isException) {
					errorMessage = new UPG1400().getError() + "#" + msgloc;
				}

				msgeng = lang.entxt("UPGRADE_EXCEPTION", errorMessage);
				msgloc = lang.txt("UPGRADE_EXCEPTION", errorMessage);
				logger.error(msgeng, msgloc);
			} else {
				// UPGRADE_SUCCESS
				String msg3 = isRu ? "PATCH_SUCCESS" : "UPGRADE_SUCCESS";
				msgloc = lang.txt(msg3, dbNameDsp);
				msgeng = lang.entxt(msg3, dbNameDsp);
				updateDetails(msgloc);
				logger.info(msgeng, msgloc);
			}

			msgeng = lang.entxt(msg1, dbNameDsp);
			msgloc = lang.txt(msg1, dbNameDsp);
			logger.info(lang.entxt("END") + msgeng, lang.txt("END") + msgloc);

			updateDetails(lang.txt("END_JOB", msgloc));
			logger.info(lang.entxt("STOP"));
		}

		return retStat;
	}

	/**
	 * Method that runs the entire upgrade, from the initial preparation
	 * activities to the final ones. It executes the calls to auxiliary
	 * before/after methods.
	 * 
	 * @return Integer with the error code for the upgrade that can be considered
	 *         in its entirety.
	 * 
	 */
	public int doUpgrade() {
		int retStat = 0;
		String msgeng = lang.entxt(msg1, dbNameDsp);
		String msgloc = lang.txt(msg1, dbNameDsp);

		logger.info(lang.entxt("START"));
		logger.info(lang.entxt("BEGIN") + msgeng, lang.txt("BEGIN") + msgloc);

		updateDetails(msgloc);

		retStat = beforeUpgrade();
		if (retStat != 0) {
			return retStat;
		}

		retStat = startUpgrade();
		if (retStat != 0) {
			return retStat;
		}

		retStat = taskGet();
		if (retStat != 0) {
			afterUpgrade();
			return retStat;
		}

		retStat = afterUpgrade();
		logger.info(lang.entxt("STOP"));
		return retStat;
	}

	/**
	 * Auxiliary method to obtain the name of the database/container the upgrade
	 * is being performed on.
	 * 
	 * @return String containing the DB name.
	 */
	private String getNameOfDb() {
		logger.info(lang.entxt("START"));
		String dbName = upgCfg.isCdb() ? containerName : upgCfg.getDbName();
		logger.info(lang.entxt("LOG_ONE_VALUE", dbName));
		logger.info(lang.entxt("STOP"));
		return dbName;
	}

	/**
	 * Register the marker for the start of the upgrade stage against the DB
	 */
	protected void setExecutionValue() {
		saveToConName(getNameOfDb(), ContextValues.dbupgrade_stage_started, getNameOfDb());
	}

	/**
	 * Returns true if this is the start for the Upgrade stage, that is, no
	 * start marker has been registered for the database yet.
	 * 
	 * @return true if no start marker exists for the Upgrade stage; false if a
	 *         marker exists and the stage can be resumed.
	 */
	protected boolean isFirstExecution() {
		logger.info(lang.entxt("START"));
		boolean isFirstExecution;
		String msgEn;

		if (getFromConName(getNameOfDb(), ContextValues.dbupgrade_stage_started).isPresent()) {
			isFirstExecution = false;
			msgEn = "RESUME_ENABLED";
		} else {
			isFirstExecution = true;
			msgEn = "RESUME_DISABLED";
		}

		logger.info(lang.entxt(msgEn, getNameOfDb()));
		logger.info(lang.entxt("STOP"));

		return isFirstExecution;
	}

	/**
	 * Adds the qopatch_log.log log file and the datapatch log files to the
	 * _upgrade directory.
	 */
	protected void addFilesToUpgDir() {
		logger.info(lang.entxt("START"));
		String upgDir = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
		String targetHome = upgCfg.getTargetHome();
		addQopatchLog(targetHome, upgDir);
		addDatapatchLogs(upgDir);
		logger.info(lang.entxt("STOP"));
	}

	/**
	 * Adds the qopatch_log.log log file to the _upgrade directory.
	 * 
	 * @param targetHome
	 *            String that represents the Oracle Home where to look for the
	 *            log file.
	 * @param upgDir
	 *            String that represents the Directory where to copy the log
	 *            file.
	 */
	private void addQopatchLog(String targetHome, String upgDir) {
		logger.info(lang.entxt("START"));
		String QOPATCH = "qopatch_log.log";
		Path qopatchLogAbsPath_1 = Paths.get(targetHome, "rdbms", "log", QOPATCH);
		Path qopatchLogAbsPath_2 = Paths.get(targetHome, "QOpatch", QOPATCH);
		if (Files.exists(qopatchLogAbsPath_1)) {
			addFileToUpgDir(qopatchLogAbsPath_1, upgDir, QOPATCH);
		} else if (Files.exists(qopatchLogAbsPath_2)) {
			addFileToUpgDir(qopatchLogAbsPath_2, upgDir, QOPATCH);
		}
		logger.info(lang.entxt("STOP"));
	}

	private void addDatapatchLogs(String upgDir) {
		logger.info(lang.entxt("START"));
		DatapatchRu datapatchRu = new DatapatchRu(upgCfg, logger, getJob().getStage());
		String prefix = datapatchRu.getPrefix();
		String jsonSummaryPreqFile = new StringBuilder().append(upgDir).append(Constants.FILE_SEP).append(prefix)
				.append("preq").append("datapatchsummary").append(".json").toString();

		Path jsonSummaryPreqPath = Paths.get(jsonSummaryPreqFile);
		if (!Files.exists(jsonSummaryPreqPath)) {
			logger.info(lang.entxt("DP_LOGS_JSON_DOES_NOT_EXISTS", jsonSummaryPreqFile, jobId));
			return;
		}

		try (final InputStream inputStream = new FileInputStream(jsonSummaryPreqFile);
				final JsonReader jsonreader = Json.createReader(inputStream);) {
			JsonObject initObject = jsonreader.readObject().getJsonObject("sqlpatch").getJsonObject("initialize");
			Path invocationLog = Paths.get(initObject.getString("invocationLog"));
			Path invocationLogDirectory = invocationLog.getParent();
			logger.info(lang.entxt("DP_LOGS_INVOCATION_DIRECTORY", invocationLogDirectory, jobId));

			// 1st copy the invocation log
			addFileToUpgDir(invocationLog, upgDir, invocationLog.getFileName().toString());

			// 2nd copy sqlpatch_debug.log
			Path sqlpatchDebugPath = invocationLogDirectory.resolve("sqlpatch_debug.log");
			addFileToUpgDir(sqlpatchDebugPath, upgDir, sqlpatchDebugPath.getFileName().toString());

			// 3rd copy sqlpatch_catcon_*.log
			List<Path> sqlpatchCatconList = Utils.searchFilesWithWildcard(invocationLogDirectory,
					"sqlpatch_catcon_*.log");
			for (Path sqlpatchCatcon : sqlpatchCatconList) {
				addFileToUpgDir(sqlpatchCatcon, upgDir, sqlpatchCatcon.getFileName().toString());
			}

			// 4th copy sqlpatch_autorecomp_*.log
			List<Path> sqlpatchAutorecomp = Utils.searchFilesWithWildcard(invocationLogDirectory,
					"sqlpatch_autorecomp_*.log");
			for (Path sqlpatchAuto : sqlpatchAutorecomp) {
				addFileToUpgDir(sqlpatchAuto, upgDir, sqlpatchAuto.getFileName().toString());
			}
		} catch (FileNotFoundException e) {
			logger.warn(lang.entxt("ERROR_READING_FILE", jsonSummaryPreqFile), e);
		} catch (IOException c) {
			logger.warn(lang.entxt("ERROR_CLOSING_FILE", jsonSummaryPreqFile), c);
		}

		logger.info(lang.entxt("STOP"));
	}

	/**
	 * Adds a generic file to the _upgrade directory.
	 * 
	 * @param src
	 *            Source file to add.
	 * @param upgDir
	 *            Target directory (_upgrade).
	 * @param fileName
	 *            Target filename.
	 */
	private void addFileToUpgDir(Path src, String upgDir, String fileName) {
		logger.info(lang.entxt("START"));
		Path target = Paths.get(upgDir, fileName);
		if (!Files.exists(src)) {
			logger.info(lang.entxt("DP_LOGS_FILE_NOT_FOUND", src, jobId));
			return;
		}

		synchronized (AbstractRunUpgrade.class) {
			if (!Files.exists(target)) {
				try {
					Files.copy(src, target);
					logger.info(lang.entxt("DP_LOGS_COPY_FILE", src, jobId));
				} catch (Exception e) {
					logger.warn(lang.entxt("COPY_FILE_FAILED", src, target), e);
				}
			} else {
				logger.info(lang.entxt("STOP"));
				return;
			}
		}
		logger.info(lang.entxt("STOP"));
	}

}
