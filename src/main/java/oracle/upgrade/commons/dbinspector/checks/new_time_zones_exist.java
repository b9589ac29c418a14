/*
 * Warns when the database time zone version is newer than the version the target home provides,
 * and its fixup copies the matching time zone files from the source home. checkCode compares the
 * two versions. Only when the target is older does it build paired source and target file lists
 * through initFilesList and check whether the target files already exist. fixUpCode builds the
 * same lists and copies them pair by pair under a class-wide lock. The local node uses Files.copy
 * and other cluster nodes go through ClusterwareUtils. The two test fields, when non-zero, replace
 * the database query and the engine value.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ExecutionMode;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Check to ensure that the time zone files for the database time zone version exist in the target Oracle home.
 * The fixup copies them from the source home.
 *
 */
@CheckInfo(
    contact = "dev_echo",
    fixable = true,
    lastModified = "02/12/19"
)

public class new_time_zones_exist<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{
	/**
	 * Built by initFilesList and index-aligned with the target list: entry i here is copied to
	 * entry i there.
	 */
	private List<String> sourceZoneInfoFileList;
	/**
	 * Null until initFilesList runs, so anything that reads it must come after that call.
	 */
	private List<String> targetZoneInfoFileList;
	private String tmpTargetDir;
	/**
	 * Zero means no override; any non-zero value is used instead of the version read from the
	 * database.
	 */
	private int dbTzVersionForTesting= 0;
	/**
	 * Zero means no override; any non-zero value is used instead of the engine's C_LTZ_CONTENT_VER
	 * value.
	 */
	private int homeTzVersionForTesting= 0;

	public new_time_zones_exist(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
	{
		super(engine);
		PDBCompatible = true;
		fixable       = true;
		minIncVersion = Constants.NONE;      //If specific to min version, Set to StandardVersion enum value otherwise Set to NONE
		maxExcVersion = Constants.NONE;      //If specific to max version, Set to StandardVersion enum value otherwise Set to NONE
		stage         = StageMapper.CommonStage.PRECHECKS;    //Select which stage to run this check (DEPLOY, PRECHECKS, etc.)
		severity      = Severity.WARNING;
		mode          = ExecutionMode.SHARED;
		runScope      = CommonRunScope.ALL;
	}

	/**
	 * This exists only for tests purpose.
	 *
	 */
	void setTzVersionsForTests(int dbTZ, int targetHomeTZ) {
		this.dbTzVersionForTesting = dbTZ;
		this.homeTzVersionForTesting = targetHomeTZ;
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws CommonException
	{
		// The version comes from the connected container unless a test value is set; a non-numeric
		// result makes parseInt throw NumberFormatException.
		final int DB_TZ_VERSION = this.dbTzVersionForTesting == 0 ?
				Integer.parseInt(Utilities.getTimeZone(logger, sql, conName)) : this.dbTzVersionForTesting;

		final int C_LTZ_CONTENT_VER = this.homeTzVersionForTesting == 0?
				Integer.parseInt(engine.val("C_LTZ_CONTENT_VER")): this.homeTzVersionForTesting;

		final String zoneInfoDir = config.getTargetHome() + Constants.FILE_SEP + "oracore" + Constants.FILE_SEP + "zoneinfo";
		// The content version and the target zoneinfo directory together give the version the
		// target home actually provides.
		final int TARGET_HOME_LTZ_VER = Utilities.getTimeZoneReleasedVersion(zoneInfoDir, C_LTZ_CONTENT_VER, logger);

		// Example: a database at 32 with a target at 35 passes here; a database at 35 with a
		// target at 32 goes on to the file test.
		if (DB_TZ_VERSION <= TARGET_HOME_LTZ_VER) {
			return Action.newJavaResult("SUCCESS");
		}

		initFilesList(conName);
		// Files placed by an earlier fixup make the check pass even though the home's released
		// version is still lower.
		if (properTimezoneFilesWereCopiedAlready()) {
			return Action.newJavaResult("SUCCESS");
		}

		// The result is four fields joined by DELIMITER_CHAR: DB_VERSION_4_DOTS, the database time
		// zone version, C_ORACLE_VERSION_REPORT and the target home's time zone version.
		return Action.newJavaResult(String.join(DELIMITER_CHAR,
				engine.val("DB_VERSION_4_DOTS"),
				String.valueOf(DB_TZ_VERSION),
				engine.val("C_ORACLE_VERSION_REPORT"),
				String.valueOf(TARGET_HOME_LTZ_VER)));
	}

	/**
	 * Checks whether the required time zone files are already present in the target home.
	 *
	 * @return true if proper time zone files were found at the TargetHome
	 */
	private boolean properTimezoneFilesWereCopiedAlready() {
		// One missing file is enough to return false, and only all seven present returns true.
		for (final String expectedFile : targetZoneInfoFileList) {
			// With NOFOLLOW_LINKS, a symbolic link counts as present even when the file it points
			// to is missing.
			if (!Files.exists(Paths.get(expectedFile), LinkOption.NOFOLLOW_LINKS)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Action fixUpCode(final String oh, final String conName, final boolean run) throws Exception
	{
		// A dry run copies nothing and just returns the fix action.
		if (!run) {
			return Action.newJavaFix();
		}

		// When source and target are the same home, a warning is logged and no files are copied.
		if (config.getSourceHome().equals(config.getTargetHome())) {
			logger.warnBoth("NEW_TZ_FAIL");
			return Action.newJavaFix();
		}

		// Target home may not be available yet
		if (!Utilities.isTargetHomeAvailable(config)) {
			logger.warnBoth("NEW_TZ_FAIL_2");
			return Action.newJavaFix();
		}

		// Without an oracore directory in the target, the fixup returns without copying and logs
		// no warning.
		if (!Files.isDirectory(Paths.get(config.getTargetHome(), "oracore"))) {
			return Action.newJavaFix();
		}

		// The lists are built here as well, so the copies do not depend on checkCode having run on
		// this object.
		initFilesList(conName);

		// The lock is on the class, so only one instance of this check in the JVM can be copying
		// time zone files at a time.
		synchronized (new_time_zones_exist.class) {
			for (final Instance instance : config.getSourceCluster().getNodes()) {
				// The node matching the configured SID copies with the local file API; every other
				// node gets a remote copy.
				if (instance.isLocalNode(config.getSid())) {
					copyTimezone();
				} else {
					copyTimezoneRac(instance);
				}
				// If TARGET_BASE is shared we do only use the running node;
				// thus we can break the iteration
				if (config.isTargetBaseConfigShared()) {
					break;
				}
			}
		}

		return Action.newJavaFix();
	}

	private void copyTimezoneRac(Instance instance) throws Exception {
		for (int i = 0; i < sourceZoneInfoFileList.size(); i++) {
			// Each index pair is logged and then copied through ClusterwareUtils to that
			// instance's host; the first exception stops the loop and propagates.
			logger.info(lang.entxt("NEW_TIME_ZONES_EXIST_CHECK_RAC", instance.getHostName(), sourceZoneInfoFileList.get(i), targetZoneInfoFileList.get(i)));
			ClusterwareUtils.copyTo(sourceZoneInfoFileList.get(i), targetZoneInfoFileList.get(i), instance.getHostName(), logger, config);
		}
	}

	private void copyTimezone() throws Exception {
		//copy the files
		for (int i = 0; i < sourceZoneInfoFileList.size(); i++) {
			logger.info(lang.entxt("NEW_TIME_ZONES_EXIST_CHECK", sourceZoneInfoFileList.get(i), targetZoneInfoFileList.get(i)));
			// REPLACE_EXISTING overwrites files already in the target. A missing source file, or a
			// missing big or little directory in the target, makes Files.copy throw and stops the
			// remaining copies.
			Files.copy(Paths.get(sourceZoneInfoFileList.get(i)), Paths.get(targetZoneInfoFileList.get(i)), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void initFilesList(final String conName) throws CommonException {
		// Both homes use the same oracore/zoneinfo layout, so the two lists differ only in their
		// directory prefix.
		final String sourceDir = engine.getConfig().getSourceHome() + Constants.FILE_SEP + "oracore" + Constants.FILE_SEP + "zoneinfo";
		this.tmpTargetDir     = engine.getConfig().getTargetHome()  + Constants.FILE_SEP + "oracore" + Constants.FILE_SEP + "zoneinfo";
		// Example: version 32 gives readme.txt, timezlrg_32.dat and timezone_32.dat at the top
		// level, plus both .dat files under big and under little, for seven paths in each list.
		final String version  = this.dbTzVersionForTesting == 0?
				Utilities.getTimeZone(logger, sql, conName) : Integer.toString(this.dbTzVersionForTesting);

		this.sourceZoneInfoFileList = Arrays.asList(
				sourceDir + Constants.FILE_SEP + "readme.txt",
				sourceDir + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
				sourceDir + Constants.FILE_SEP + "timezone_" + version + ".dat",
				sourceDir + Constants.FILE_SEP + "big"       + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
				sourceDir + Constants.FILE_SEP + "big"       + Constants.FILE_SEP + "timezone_" + version + ".dat",
				sourceDir + Constants.FILE_SEP + "little"    + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
				sourceDir + Constants.FILE_SEP + "little"    + Constants.FILE_SEP + "timezone_" + version + ".dat");

		this.targetZoneInfoFileList = Arrays.asList(
				tmpTargetDir + Constants.FILE_SEP + "readme.txt",
				tmpTargetDir + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
				tmpTargetDir + Constants.FILE_SEP + "timezone_" + version + ".dat",
				tmpTargetDir + Constants.FILE_SEP + "big"       + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
				tmpTargetDir + Constants.FILE_SEP + "big"       + Constants.FILE_SEP + "timezone_" + version + ".dat",
				tmpTargetDir + Constants.FILE_SEP + "little"    + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
				tmpTargetDir + Constants.FILE_SEP + "little"    + Constants.FILE_SEP + "timezone_" + version + ".dat");
	}
}
