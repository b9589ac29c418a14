package oracle.patch.helpers;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import oracle.commons.aru.metadata.AruRelease;
import oracle.commons.aru.search.DownloadableFile;
import oracle.commons.aru.search.DownloadablePatch;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.ICheckList;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM106;
import oracle.commons.utils.errors.COM107;
import oracle.commons.utils.errors.COM111;
import oracle.commons.utils.errors.COM138;
import oracle.commons.utils.errors.COM139;
import oracle.commons.utils.errors.COM140;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.apply.PatchLocator;
import oracle.patch.apply.ToolLocator;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.checks.PatchChecksEngine;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsBuilder;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.dbinspector.PatchCheckList;
import oracle.patch.dbinspector.PatchDBIUtil;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.jvalid.LocatePatchFiles;
import oracle.patch.patchzip.BaseImageInstall;
import oracle.patch.patchzip.BasicRuDetails;
import oracle.patch.patchzip.OPatchZipInfo;
import oracle.patch.patchzip.PatchWithVersion;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.RU;
import oracle.patch.patchzip.RuGoldImage;
import oracle.patch.patchzip.RuInventory;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.pojo.VersionReplacement;
import oracle.patch.updater.UpdaterJsonResponse;
import oracle.patch.updater.UpdaterJsonResponseQuery;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.PATCH113;
import oracle.patch.utils.errors.UPDATER105;
import oracle.patch.utils.errors.UPDATER109;
import oracle.patch.utils.errors.UPDATER110;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;

/**
 * Patch utilities.
 *
 */
public class PatchUtilities {
	private static final Language lang = Language.getInstance();

	private PatchUtilities() {
	}

	/**
	 * Get patches of a {@link PatchJob}.
	 *
	 * @param job The PatchJob to retrieve the Patchables from
	 * @return An empty optional if it can't retrieve the patches, otherwise it will return the patches retrieved from the job
	 */
	public static Optional<List<Patchable>> getPatches(PatchJob job) {
		if (job == null) return Optional.empty();
		return job.<List<Patchable>>getFromCache(PatchContext.patches_to_apply).map(ArrayList<Patchable>::new);
	}

	/**
	 * Get patches of a {@link PatchConfig}.
	 *
	 * @param config The PatchConfig to retrieve the Patchables from
	 * @return An empty optional if it can't retrieve the patches, otherwise it will return the patches retrieved from the config
	 */
	public static Optional<List<Patchable>> getPatches(PatchConfig config) {
		final List<Patchable> patchableList = LocatePatchFiles.fileMap.get(config);
		return Optional.ofNullable(patchableList);
	}

	/**
	 * Get either a List of Patchables, or throw IllegalStateException. For {@link Stream} calls.
	 *
	 * @param job The PatchJob to retrieve the Patchables from
	 * @return A list of Patchables
	 */
	public static List<Patchable> getPatchesOrElse(PatchJob job) {
		return getPatches(job).orElseThrow(IllegalStateException::new);
	}

	/**
	 * When waiting, we want the interrupt to be logged.
	 *
	 * @param units   what units are given
	 * @param timeout how long to sleep
	 * @param logger  logging utility
	 * @throws CommonException if the original sleeping was interrupted
	 */
	public static void napTime(TimeUnit units, long timeout, UpgLogger logger) throws CommonException {
		StdUtil.println(lang.entxt("PATCH_SLEEP", timeout, units));
		Utilities.sleepUnits(units, timeout, logger);
		if (Thread.currentThread().isInterrupted()) {
			throw new COM106(null, lang.txt("PATCH_SLEEP_INTERRUPTED"));
		}
	}

	/**
	 * Get a list of patches with their descriptions.
	 *
	 * @param patches the patches to get info for
	 * @return the patch file list
	 */
	public static String getPatchFileList(List<Patchable> patches) {
		return patches.stream()
					  .map(patch -> String.format("%s - %s", patch.getPathToPatch().toString(), patch.getDescription()))
					  .collect(Collectors.joining(Constants.NEW_LINE));
	}

	/**
	 * Find a pattern in output, search the path they're on, and copy them to the running job folder.
	 *
	 * @param job  The PatchJob the Patchables belong to
	 * @param log  the pattern for a matched file
	 * @param res  the result to search
	 * @param dest the destination folder
	 * @param exec the utility that produced the output
	 * @param uplg logger
	 * @return the logs that got copied
	 */
	public static Optional<Path> findAndCopy(PatchJob job, Pattern log, ExecuteProcess.ProcessResult res, Path dest, Path exec, UpgLogger uplg) {
		final List<Path> copiedFiles = findAndCopy(job, Collections.singletonList(log), res, dest, exec, true, uplg);
		return copiedFiles.isEmpty() ? Optional.empty() : Optional.of(copiedFiles.get(0));
	}

	/**
	 * Find a pattern in output, search the FS for the path they're on, and copy them to the running job folder.
	 *
	 * @param job    The PatchJob these files belong to
	 * @param logs   the patterns that could match a file
	 * @param res    the result to search
	 * @param dest   the destination folder
	 * @param exec   the utility that produced the output
	 * @param errLog want to emit a warning?
	 * @param uplg   logger
	 * @return the logs that got copied
	 */
	public static List<Path> findAndCopy(PatchJob job, List<Pattern> logs, ExecuteProcess.ProcessResult res, Path dest, Path exec, boolean errLog, UpgLogger uplg) {
		final List<Path> copiedPaths = new ArrayList<>();
		for (Pattern patchPtrn : logs) {
			final Matcher patchMatcher = patchPtrn.matcher(res.getRawOutput());
			if (patchMatcher.find()) {
				final Path logFile = Paths.get(patchMatcher.group(1));
				final Optional<Path> path = copyTo(job, logFile, dest, uplg, true);
				path.ifPresent(copiedPaths::add);
			}
		}
		if (copiedPaths.isEmpty()) {
			final Consumer<String> nothingFoundLogger = errLog ? uplg::warn : uplg::info;
			nothingFoundLogger.accept(lang.entxt("PATCH_NO_LOG_TO_COPY", exec));
		}
		// we want to display the paths here no matter what
        uplg.info(lang.entxt("LOG_ONE_VALUE", copiedPaths));
		return copiedPaths;
	}


	/**
	 * Copy a given file or directory to a folder.
	 *
	 * @param job    The PatchJob that these files belong to
	 * @param src    file or directory
	 * @param dest   destination folder
	 * @param uplg   logger
	 * @param errLog want to emit a warning?
	 * @return the resulting path in destination
	 */
	public static Optional<Path> copyTo(PatchJob job, Path src, Path dest, UpgLogger uplg, boolean errLog) {
		uplg.info(lang.entxt("LOG_ONE_VALUE", src));
		if (!Files.exists(src)) {
			final Consumer<String> doesNotExistLogger = errLog ? uplg::warn : uplg::info;
			doesNotExistLogger.accept(lang.entxt("PATCH_PATH_DOES_NOT_EXIST", src));
			return Optional.empty();
		}
		try {
			Files.walkFileTree(src, new CopyFilesSinceJobStarted(job, src, dest, uplg));
			final Path target = dest.resolve(src.getFileName());
			if (Files.exists(target)) {
				return Optional.of(target);
			} else {
				return Optional.empty();
			}
		} catch (IOException e) {
			uplg.warn(e.getMessage(), e);
			return Optional.empty();
		} finally {
			uplg.info(lang.entxt("STOP"));
		}
	}

	/**
	 * Return a list of patches to install. DO NOT use any Base or GI patches in this list.
	 *
	 * @param job The PatchJob to get the Patchables from
	 * @return a list of Patchables that are in the patches_to_apply key, excluding the base image patchables and other non-patches
	 */
	public static List<Patchable> getPatchesToInstall(PatchJob job) {
		return getPatchesOrElse(job).stream()
				.filter(patch -> !(patch instanceof BaseImageInstall))
				.filter(patch -> !(patch instanceof RuGoldImage))
				.filter(patch -> !(patch instanceof OPatchZipInfo)).collect(Collectors.toList());
	}

	/**
	 * Get the base image from a {@link PatchJob}.
	 *
	 * @param job The PatchJob to get the Patchables from
	 * @return an Optional that contains the {@link BaseImageInstall} Patchable
	 */
	public static Optional<BaseImageInstall> getBaseImage(PatchJob job) {
		return getPatchesOrElse(job).stream()
				.filter(patch -> patch instanceof BaseImageInstall)
				.map(patch -> (BaseImageInstall) patch).findAny();
	}

	/**
	 * Get the RU inventory patch from a {@link PatchJob}.
	 *
	 * @param job The PatchJob to get the Patchables from
	 * @return an Optional that contains a RU Inventory Patch
	 */
	public static Optional<RuInventory> getRuPatch(PatchJob job) {
		return getPatchesOrElse(job).stream()
				.filter(patch -> patch instanceof RuInventory)
				.map(patch -> (RuInventory) patch).findAny();
	}

	/**
	 * Get the RU gold image patch from a {@link PatchJob}.
	 *
	 * @param job The PatchJob to get the Patchables from
	 * @return an Optional that contains a RU Gold Image Patch
	 */
	public static Optional<RuGoldImage> getRuGoldImagePatch(PatchJob job) {
		return getPatchesOrElse(job).stream()
				.filter(patch -> patch.getClass() == RuGoldImage.class)
				.map(patch -> (RuGoldImage) patch).findAny();
	}

	/**
	 * Store the path of the gold image or base image in the job context, if one is used.
	 *
	 * @param pc  The current PatchConfig
	 * @param job The PatchJob to retrieve the Patchable from
	 */
	public static void setSourceGoldImage(PatchConfig pc, PatchJob job) {
		final Optional<? extends RU> patchableO;
		if (useGoldImage(pc)) {
			patchableO = getRuGoldImagePatch(job);
		} else if (pc.isUseBaseImage()) {
			patchableO = getBaseImage(job);
		} else {
			patchableO = Optional.empty();
		}
		patchableO.map(Patchable::getPathToPatch).map(Path::toString)
				.ifPresent(src -> job.addJobContext(PatchContext.source_gold_image, src));
	}

	/**
	 * Just check if the patch we're about to apply is installing the whole OH.
	 *
	 * @param patch The Patchable that is being installed
	 * @param cfg   The current PatchConfig
	 * @return true if a RU is being applied with RU apply on, or if the target is RAC, false otherwise
	 */
	public static boolean isRunInstallerInstallingPatch(Patchable patch, PatchConfig cfg) {
		return (patch instanceof RuInventory && cfg.getTargetHomeSettings().isRuApply()) || cfg.isTargetDbRac();
	}

	/**
	 * Get the OPatch zip info from a {@link PatchJob}.
	 *
	 * @param job The PatchJob to get the Patchables from
	 * @return an Optional that may or may not contain an OPatchZipInfo Patchable
	 */
	public static Optional<OPatchZipInfo> getOPatchZipInfo(PatchJob job) {
		return getPatchesOrElse(job).stream()
				.filter(patch -> patch instanceof OPatchZipInfo)
				.map(patch -> (OPatchZipInfo) patch).findAny();
	}

	/**
	 * Get a {@link PatchJob} from a {@link PatchJobStage}.
	 *
	 * @param jobStage The PatchJobStage to get the PatchJob from
	 * @return An Optional containing the PatchJob whose definition contains the stage, otherwise it returns an empty Optional
	 */
	public static Optional<PatchJob> getJobFromStage(PatchJobStage jobStage) {
		for (Map.Entry<PatchJob, PatchJobDefinition> e : AutoPatchMain.getInstance().jobDefinitions.entrySet()) {
			final PatchJobDefinition jobDefinition = e.getValue();
			if (jobDefinition.getJobStages().contains(jobStage)) {
				return Optional.of(e.getKey());
			}
		}
		return Optional.empty();
	}

	/**
	 * Get a job from a patch config, matched by SID.
	 *
	 * @param config a patch config
	 * @return a job
	 */
	public static Optional<PatchJob> getJobFromConfig(PatchConfig config) {
		if (config == null || !isAutoPatchMainInitialized()) return Optional.empty();
		return AutoPatchMain.getInstance().jobsReporter.getAllJobs().stream()
				.filter(j -> j.getOracleSid().equalsIgnoreCase(config.getSid())).findFirst();
	}

	/**
	 * Get a corresponding patchConfig from a commonConfig.
	 *
	 * @param config the commonConfig
	 * @return a PatchConfig
	 */
	public static Optional<PatchConfig> getPatchConfigFromCommonConfig(CommonConfig config) {
		return PatchSettings.getInstance().getConfigEntries().stream().filter(c -> c == config).findAny();
	}

	/**
	 * Get a corresponding patchConfig from a job.
	 *
	 * @param j the job
	 * @return a PatchConfig
	 */
	public static Optional<PatchConfig> getPatchConfigFromJob(PatchJob j) {
		return getPatchConfigFromSid(j.getOracleSid());
	}

	/**
	 * Get corresponding config by SID.
	 *
	 * @param sid the SID
	 * @return a config
	 */
	public static Optional<PatchConfig> getPatchConfigFromSid(String sid) {
		return PatchSettings.getInstance().getConfigEntries().stream().filter(uc -> uc.getSid().equalsIgnoreCase(sid)).findFirst();
	}

	/**
	 * Get a fake check list for stage locator.
	 *
	 * @param ps PatchStage
	 * @param lg UpgLogger
	 * @return the check list
	 * @throws COM111 if the check list can't be created
	 */
	public static ICheckList<PatchConfig, PatchStage, PatchContext> getFakeCheckList(PatchStage ps, UpgLogger lg) throws COM111 {
		Path path = Paths.get(Constants.TMP_DIR);
		RACPojo racPojo = new RACPojo.RACPojoBuilder().nodes(new ArrayList<>()).dbType(DBType.RAC)
				.isClusterwareResource(true).tnsRAC("N/A").oracleUnqName("N/A").build();
		PatchSettingsGear gear = new PatchSettingsGear();
		gear.setBuildInfo(Collections.singletonMap("build.supported_target_versions", "19"));
		PatchConfig pC = new PatchConfigBuilder().setGear(gear, "gear").sid("getFakeCheckList").dbName("getFakeCheckList")
				.sourceVersion("19").cpuCount(new DbCpu(4, 2)).logDir(Constants.TMP_DIR).sourceCluster(racPojo).build();
		PatchJob patchJob = PatchJob.newInstance(50, pC);
		SteadyData<PatchConfig, PatchStage> steadyData = SteadyData.newSoftInstance(pC, patchJob, ps, lg);
		PatchChecksEngine engine = new PatchChecksEngine(steadyData, pC, ps, new PatchDBIUtil(patchJob, pC, lg),
				path, path, path, path, lg);
		if (!PatchSettings.isSettingsDefined()) {
			PatchSettings.setInstance(new PatchSettingsBuilder().setDepMode(DeployMode.ANALYZE).setUpgLogger(lg).create());
		}
		return new PatchCheckList(engine);
	}

	/**
	 * Get the target version from the patches of this config.
	 *
	 * @param config patch config
	 * @return the target version, if found
	 */
	public static Optional<String> getTargetVersion(PatchConfig config) {
		final Optional<PatchJob> jobO = getJobFromConfig(config);
		final Optional<List<Patchable>> patchesO = jobO.isPresent() ? getPatches(jobO.get()) : getPatches(config);
		return patchesO.flatMap(PatchUtilities::getTargetVersionFromPatches);
	}

	private static Optional<String> getTargetVersionFromPatches(List<Patchable> patches) {
		return patches.stream().filter(patch -> patch instanceof RU)
				.filter(patch -> !(patch instanceof BaseImageInstall))
				.map(patch -> (PatchWithVersion) patch).map(PatchWithVersion::getVersion).findFirst();
	}

	/**
	 * Get the current value for RU
	 *
	 * @param major the major version, e.g. 23
	 * @param date  the date to look for
	 * @return the version details
	 */
	public static BasicRuDetails getCurrentVersionForRu(int major, LocalDateTime date) {
		// Always get the third Tuesday of the month.
		final TemporalAdjuster thirdTuesday = TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.TUESDAY);
		// Start values per major version
		final Constants.RuStartValues ruStartValues = Objects.requireNonNull(Constants.RU_VERSION_MAP_START.get(major));
		LocalDateTime ruDate = ruStartValues.originalDotVersionDate;
		LocalDateTime nextRuDate = ruDate.plusMonths(3).with(thirdTuesday);
		int indexer = ruStartValues.originalDotVersion;
		if (date.isBefore(ruDate)) {
			throw new IllegalArgumentException(date.toString());
		} else {
			while (nextRuDate.isBefore(date) || nextRuDate.isEqual(date)) {
				ruDate = nextRuDate;
				nextRuDate = nextRuDate.plusMonths(3).with(thirdTuesday); // add 3 months, then skip to the third Tuesday of that month.
				indexer += 1;
			}
		}
		if (ruDate.equals(LocalDateTime.of(2025, 10, 21, 0, 0))) {
			ruDate = oracle.patch.context.Constants.RU_23_26_0_RELEASE_DATE;
		}
		final boolean useNewFormat = major == 23 && ruDate.isAfter(LocalDateTime.of(2025, 10, 1, 0, 0));
		BasicRuDetails ret;
		if (useNewFormat) {
			if (ruDate.equals(oracle.patch.context.Constants.RU_23_26_0_RELEASE_DATE)) {
				ret = new BasicRuDetails(String.format("%s.%s.%s", 23, 26, 0), ruDate);
			} else {
				final int year = ruDate.getYear() - 2000;
				final int quarter = ((ruDate.getMonthValue() - 1) / 3) + 1;
				ret = new BasicRuDetails(String.format("%s.%s.%s", major, year, quarter), ruDate);
			}
		} else {
			ret = new BasicRuDetails(String.format("%s.%s", major, indexer), ruDate);
		}
		return ret;
	}

	/**
	 * Get the current RU details
	 *
	 * @param major the major DB version
	 * @return the version details for the current date
	 */
	public static BasicRuDetails getCurrentVersionForRu(int major) {
		return getCurrentVersionForRu(major, LocalDateTime.now());
	}

	/**
	 * Get a list of locators based on the list of apply map.
	 *
	 * @param config the configuration
	 * @param logger logging utility
	 * @return a list of locators
	 */
	public static List<PatchLocator> getPatchLocators(PatchConfig config, UpgLogger logger) {
        final Stream<PatchApply> sortedPatchApplyStream = config.getPatchApplySet().stream().sorted((apply1, apply2) -> {
			if (apply1 == PatchApply.RU) return -1;
			if (apply2 == PatchApply.RU) return 1;
			return 0;
		});
        final List<PatchLocator> locators = sortedPatchApplyStream.map(apply -> apply.getLocator(logger)).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        logger.info(lang.entxt("LOG_ONE_VALUE", locators.stream().map(locator -> Utilities.getClassName(locator.getClass())).collect(Collectors.joining(", "))));
        return locators;
    }

	/**
	 * Get a list of tool locators based on the list of apply map.
	 *
	 * @param config the configuration
	 * @param logger logging utility
	 * @return a list of locators
	 */
	public static List<ToolLocator> getToolLocators(PatchConfig config, UpgLogger logger) {
		final Set<PatchApply> patchApplySet = config.getPatchApplySet();
		final List<ToolLocator> locators = patchApplySet.stream().map(apply -> apply.getToolLocator(logger)).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
		logger.info(lang.entxt("LOG_ONE_VALUE", locators.stream().map(locator -> Utilities.getClassName(locator.getClass())).collect(Collectors.joining(", "))));
		return locators;
	}

	/**
	 * Get any zip inventories that can be used for patchables if validation was successful.
	 *
	 * @param patches A list of Patchables to search through
	 * @return a list of fufilled zip inventories
	 */
	public static List<ZipInventory> getZipInventoriesFromPatchables(List<Patchable> patches) {
		return patches.stream().filter(patch -> patch instanceof ZipInventory)
				.map(patch -> (ZipInventory) patch).collect(Collectors.toList());
	}

	/**
	 * Get any OPatchZipInfo's that can be used for patchables if validation was successful.
	 *
	 * @param patches A list of Patchables to search through
	 * @return an optional containing the OPatchZipInfo object, otherwise empty
	 */
	public static Optional<OPatchZipInfo> getOPatchInfoFromPatchables(List<Patchable> patches) {
		return patches.stream().filter(patch -> patch instanceof OPatchZipInfo)
				.map(patch -> (OPatchZipInfo) patch).findAny();
	}

	/**
	 * Are we running inside an AutoUpgrade zip?
	 *
	 * @return the path to the OPatch ZIP, or empty if we are not in an AU fat jar
	 */
	public static Optional<Path> runningInsideAU() {
		return Utilities.runningInsideAU(PatchUtilities.class);
	}

	/**
	 * Get the first bug number for the given apply as a dot version.
	 *
	 * @param dpbpHist the bug numbers per apply
	 * @param apply    the PatchApply to look up
	 * @return the dot version, or empty if there is none
	 */
	public static Optional<String> extractDotVersionString(Map<PatchApply, List<Integer>> dpbpHist, PatchApply apply) {
		return dpbpHist.getOrDefault(apply, Collections.emptyList()).stream().map(PatchUtilities::convertToDotVersion).findFirst();
	}

	/**
	 * Turn a patch number into a dot version.
	 *
	 * @param patchNumberOrOneOff the original patch, 4 or 6 digits
	 * @return a dot version
	 */
	public static String convertToDotVersion(int patchNumberOrOneOff) {
		final String intStr = String.valueOf(patchNumberOrOneOff);
		if (intStr.length() == 4) {
			return String.format("%s.%s", noLeadingZero(intStr.substring(0, 2)), noLeadingZero(intStr.substring(2)));
		} else if (intStr.length() == 6) {
			return String.format("%s.%s.%s", noLeadingZero(intStr.substring(0, 2)),
					noLeadingZero(intStr.substring(2, 4)), noLeadingZero(intStr.substring(4)));
		}
		throw new IllegalArgumentException(String.valueOf(patchNumberOrOneOff));
	}

	/**
	 * Remove a leading 0.
	 *
	 * @param s the string to analyze
	 * @return that string with the 0 removed from the start if it exists
	 */
	private static String noLeadingZero(String s) {
		return s.charAt(0) == '0' ? s.substring(1) : s;
	}

	/**
	 * Comma-separated patch apply names followed by the patch bug numbers.
	 */
	public static String getPatchParameters(PatchConfig pc) {
		return Stream.of(pc.getPatchApplySet().stream().filter(e -> e != PatchApply.PATCH_NUMBER).map(Enum::name), pc.getPatchApplyBugNumbers().stream().map(String::valueOf))
				.flatMap(Function.identity()).collect(Collectors.joining(","));
	}

	/**
	 * Verify the major version against the supported versions string.
	 *
	 * @param psg    config
	 * @param source a version
	 * @return the version is supported
	 */
	public static boolean checkMajorVersionIsSupported(PatchSettingsGear psg, int source) {
		return PatchUtilities.getSupportedVersionList(psg).stream().anyMatch(i -> i == source);
	}

	/**
	 * Return the supported list of target versions.
	 *
	 * @param psg the build configuration
	 * @return a list of supported major versions
	 */
	public static List<Integer> getSupportedVersionList(PatchSettingsGear psg) {
		return Arrays.stream(psg.getBuildInfo().get("build.supported_target_versions")
						.split(",", -1))
				.map(Integer::parseInt).collect(Collectors.toList());
	}

	public static String getBugNumberWithoutCommas(int bug) {
		return String.valueOf(bug).replace(",", "");
	}

	public static String getBugNumberWithoutCommas(long bug) {
		return String.valueOf(bug).replace(",", "");
	}

	public static AruRelease getBaseDBAruRelease(PatchConfig pc) {
		final int baseVersion = Utilities.getMajorVersion(pc.getSourceVersion());
		switch (baseVersion) {
			case 19:
				return AruRelease.ORACLE_DB_19_0_0_0_0;
			case 21:
				return AruRelease.ORACLE_DB_21_0_0_0_0;
			case 23:
				return AruRelease.ORACLE_DB_23_0_0_0_0;
			default:
				throw new IllegalArgumentException(String.valueOf(baseVersion));
		}
	}

	public static AruRelease getOPatchAruRelease(PatchConfig pc) {
		final int baseVersion = Utilities.getMajorVersion(pc.getSourceVersion());
		switch (baseVersion) {
			case 19:
				return AruRelease.OPATCH_19_0_0_0_0;
			case 21:
				return AruRelease.OPATCH_21_0_0_0_0;
			case 23:
				return AruRelease.OPATCH_23_0_0_0_0;
			default:
				throw new IllegalArgumentException(String.valueOf(baseVersion));
		}
	}

	public static List<String> getArOutput(Path oraHome, UpgLogger uplg) throws PATCH113 {
		final Optional<Path> arPathO = Utilities.getUtilityPath(null, "ar");
		if (!arPathO.isPresent()) {
			throw new PATCH113(oraHome);
		}
		final ExecuteProcess ar = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), uplg);
		final List<String> arCmd = Arrays.asList(arPathO.get().toString(), "-t", oraHome.resolve(Paths.get("rdbms/lib/libknlopt.a")).toString());
		final ExecuteProcess.ProcessResult arRes = ar.doCmds(arCmd, Collections.emptyList(), null);
		if (!arRes.wasSuccessful()) {
			throw new PATCH113(oraHome);
		}
		return Arrays.stream(arRes.getRawOutput().split(Constants.NEW_LINE)).collect(Collectors.toList());
	}

	public static Path getPatchExtractionPath(Patchable patch, boolean oPatch) {
		final Path patchFolder = PatchSettings.getInstance().getExtractedPatchPath();
		final String patchNumber = String.valueOf(patch.getPatchId());
		if (oPatch) {
			return patchFolder.resolve(patchNumber);
		} else {
			return patchFolder.resolve(Paths.get(patchNumber, patchNumber));
		}
	}

	public static void createDirectories(Path folderToCreate) throws COM107 {
		try {
			Files.createDirectories(folderToCreate);
		} catch (IOException e) {
			throw new COM107(e, folderToCreate);
		}
	}

	public static void createFile(Path fileToCreate) throws COM139 {
		try {
			Files.createFile(fileToCreate);
		} catch (IOException e) {
			throw new COM139(e, fileToCreate);
		}
	}

	public static void deletePath(Path fileToDelete, UpgLogger uplg) throws COM138 {
		try {
			Utilities.deletePath(fileToDelete, uplg);
		} catch (IOException e) {
			throw new COM138(e, fileToDelete);
		}
	}

	public static boolean checkIfNotExistsOrEmpty(Path oraHome, UpgLogger uplg) throws IOException {
		uplg.info(lang.entxt("LOG_ONE_VALUE", oraHome));
		final boolean exists = Files.exists(oraHome);
		final boolean isEmpty = exists && Utilities.isDirectoryEmpty(oraHome);
		uplg.info(lang.entxt("LOG_TWO_VALUES", exists, isEmpty));
		return !exists || isEmpty;
	}

	public static Optional<List<String>> getGroupsOfCurrentUser(UpgLogger uplg) {
		if (Constants.IS_WINDOWS) {
			// No support for this function on Windows!
			return Optional.empty();
		}
		try {
			final String groups = Utilities.runUtility("groups", Collections.emptyList(), uplg).trim();
			return Optional.of(Arrays.stream(groups.split(" ")).collect(Collectors.toList()));
		} catch (COM140 e) {
			// Here we could throw, but we just return empty here if running the groups utility fails.
			return Optional.empty();
		}
	}

	public static Path getInventoryRootScript(PatchConfig pc) {
		return Paths.get(pc.getTargetHomeSettings().getInventoryDetails().inventoryLocation, "orainstRoot.sh");
	}

	public static boolean isLocalHost(PatchConfig pc, String host) {
		if (pc.isTargetDbRac()) {
			return Objects.equals(pc.getLocalNode(), host);
		} else {
			return Objects.equals("localhost", host);
		}
	}

	public static Path getExistingParentPathUpMaxLevels(Path start, int maxLevel, UpgLogger uplg) {
		final int nameCount = start.getNameCount();
		final int upLevels = Math.min(nameCount, maxLevel);
		Path parentPath = start;
		for (int i = 0; i < upLevels; i++) {
			uplg.info(lang.entxt("LOG_ONE_VALUE", parentPath));
			if (Files.exists(parentPath)) {
				break;
			}
			parentPath = parentPath.getParent();
		}
		return parentPath;
	}

	/**
	 * Replace the version placeholders in the given home with the target version.
	 *
	 * @param pC   patch config
	 * @param home the home to derive from
	 * @return an empty Optional if the target version is unknown, otherwise the home with the version replaced
	 */
	public static Optional<String> getDerivedTargetHome(PatchConfig pC, String home) {
		final Optional<String> server_versionOpt = PatchUtilities.getTargetVersion(pC);
		if (!server_versionOpt.isPresent()) return Optional.empty();
		final String version = server_versionOpt.get();
		final String[] servVsplit = Utilities.convert_version_to_n_dots(version, 4).split("\\.");
		String ohHome = home;
		for (VersionReplacement upgVersionReplacement : VersionReplacement.values()) {
			ohHome = upgVersionReplacement.doReplacement(ohHome, servVsplit);
		}
		return Optional.of(ohHome);
	}

	public static boolean isAutoPatchMainInitialized() {
		return AutoPatchMain.getInstance() != null;
	}

	/**
	 * Given a Path to a Jar file, get the first two parts of its implementation version
	 *
	 * @param jarFilePath the path for the jar file
	 * @return the version, e.g. major.minor
	 * @throws IOException if the jar can't be read
	 */
	public static Optional<String> getJarVersion(Path jarFilePath) throws IOException {
		try (JarFile jarFile = new JarFile(jarFilePath.toFile())) {
			final Manifest manifest = jarFile.getManifest();
			if (manifest != null) {
				Attributes attrs = manifest.getMainAttributes();
				String implVersion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				if (implVersion != null) {
					implVersion = implVersion.trim();
					String[] versionParts = implVersion.split("\\.");
					if (versionParts.length >= 2) {
						return Optional.of(versionParts[0] + "." + versionParts[1]);
					}
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Given two dot versions, compare how many release updates they differ.
	 * The versions are ordered first, so the result is never negative.
	 *
	 * @param version1 a version, e.g. 23.3.0
	 * @param version2 a version, e.g. 23.6.0
	 * @return the difference in number of RUs, e.g. 3 in the above example
	 */
	public static int getReleaseDifference(String version1, String version2) {
		if (Utilities.cmpVersions(version1, version2) > 0) {
			String tempHandoff = version1;
			version1 = version2;
			version2 = tempHandoff;
		}
		String[] v1Pieces = version1.split("\\.");
		String[] v2Pieces = version2.split("\\.");
		if (!v1Pieces[0].equals(v2Pieces[0])) {
			throw new IllegalArgumentException("Major versions are different");
		}
		if (Utilities.cmpVersions(version2, Version.V23_26) < 0) {
			int minor1 = Integer.parseInt(v1Pieces[1]);
			int minor2 = Integer.parseInt(v2Pieces[1]);
			return minor2 - minor1;
		} else if (Utilities.cmpVersions(version1, Version.V23_26) >= 0) {
			int year1 = Integer.parseInt(v1Pieces[1]);
			int quarter1 = Integer.parseInt(v1Pieces[2]);
			int year2 = Integer.parseInt(v2Pieces[1]);
			int quarter2 = Integer.parseInt(v2Pieces[2]);
			int totalQuarters1 = year1 * 4 + quarter1;
			int totalQuarters2 = year2 * 4 + quarter2;
			return totalQuarters2 - totalQuarters1;
		}
		// The range spans the change to the year.quarter format
		int startToCurrent = getReleaseDifference(version1, "23.9");
		int currentToEnd = getReleaseDifference("23.26.0", version2);
		return startToCurrent + currentToEnd + 1;
	}

	/**
	 * Get all configs that use the updater service.
	 *
	 * @return all configs that use the updater service
	 */
	public static List<PatchConfig> configsUsingUpdaterService() {
		final PatchSettings psg = PatchSettings.getInstance();
		return psg.getConfigEntries().stream().filter(config -> config.getDownloadGoldImage().isNotNo()).collect(Collectors.toList());
	}

	public static Path getGoldImageName(PatchConfig config, String installedRu) {
		final String osName = config.getAruPlatformDetails().getOsFilename();
		return Paths.get(String.format("autoupgrade_%s_%s_db_home.zip", osName, installedRu));
	}

	public static boolean goldImageMatch(PatchWithVersion patch, PatchConfig ufc, String installedRu) throws UPDATER109 {
		if (patch.getClass() != RuGoldImage.class) {
			return true;
		}
		final RuGoldImage gi = (RuGoldImage) patch;
		return getPatchApplyBugs(ufc, installedRu)
				.filter(integers -> new HashSet<>(gi.getIncludedBugs()).containsAll(integers)).isPresent();
	}

	public static String convertVersionToRUVersion(String compareVersion) {
		return Utilities.convert_version_to_n_dots(compareVersion, numberOfDotsInRuVersion(compareVersion));
	}

	public static int numberOfDotsInRuVersion(String modifiedTargetVersion) {
		return Utilities.cmpVersions(modifiedTargetVersion, Version.V23_26) >= 0 ? 2 : 1;
	}

	public static Map<PatchApply, Optional<List<Integer>>> getPatchApplyMap(PatchConfig pC, String installedRu) throws UPDATER109 {
		final AruMapManager bugMap = AruMapManager.getInstance();
		final String modifiedTargetVersion = PatchUtilities.convertVersionToRUVersion(installedRu);
		final Map<PatchApply, Optional<List<Integer>>> bugApplyMap = new LinkedHashMap<>();
		for (PatchApply patchApply : pC.getPatchApplySet()) {
			switch (patchApply) {
				case PATCH_NUMBER:
					bugApplyMap.put(patchApply, Optional.of(pC.getPatchApplyBugNumbers()));
					break;
				case JDK:
				case MRP:
				case DPBP:
					// There is only one bug per version.
					final Optional<List<Integer>> bugList = bugMap.getBugNumber(patchApply, modifiedTargetVersion).map(Collections::singletonList);
					bugApplyMap.put(patchApply, bugList);
					break;
				case OCW:
					final Optional<String> optionalOCWVersion = pC.getOCWVersion();
					final String ocwVersionToCheck = (String) optionalOCWVersion.orElse(modifiedTargetVersion);
					final Optional<List<Integer>> optionalOCWList = bugMap.getBugNumber(patchApply, ocwVersionToCheck).map(Collections::singletonList);
					bugApplyMap.put(patchApply, optionalOCWList);
					break;
				case OJVM:
					final Optional<String> optionalOJVMVersion = pC.getOJVMVersion();
					final String ojvmVersionToCheck = (String) optionalOJVMVersion.orElse(modifiedTargetVersion);
					final Optional<List<Integer>> optionalOJVMList = bugMap.getBugNumber(patchApply, ojvmVersionToCheck).map(Collections::singletonList);
					bugApplyMap.put(patchApply, optionalOJVMList);
					break;
				default:
					break;
			}
		}
		return bugApplyMap;
	}

	/**
	 * Get all bugs of the patch applies, or empty if any of them could not be found.
	 */
	public static Optional<List<Integer>> getPatchApplyBugs(PatchConfig pConfig, String installedRu) throws UPDATER109 {
		final Map<PatchApply, Optional<List<Integer>>> map = getPatchApplyMap(pConfig, installedRu);
		return map.values().stream().allMatch(Optional::isPresent)
				? Optional.of(map.values().stream().filter(Optional::isPresent).map(Optional::get).flatMap(Collection::stream).collect(Collectors.toList()))
				: Optional.empty();
	}

	public static boolean useGoldImage(PatchConfig pc) {
		final Optional<PatchJob> jobO = PatchUtilities.getJobFromConfig(pc);
		final Optional<List<Patchable>> patchesO = jobO.isPresent() ? PatchUtilities.getPatches(jobO.get()) : PatchUtilities.getPatches(pc);
		return patchesO.map(pOpt -> pOpt.stream().anyMatch(patch -> patch.getClass() == RuGoldImage.class)).orElse(false);
	}

	/**
	 * Append patch info to a json file @ $PATCH_DIRECTORY/patches_info.json.
	 *
	 * @param patchesToDownload patches to download
	 * @param patchFolder       the output folder
	 * @param uplg              logging utility
	 */
	public static void appendPatchInfoJson(Set<DownloadablePatch> patchesToDownload, Path patchFolder, UpgLogger uplg) {
		uplg.info(lang.entxt("START"));
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("patchFolder", patchFolder.toString());
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		Path patchPath = patchFolder.resolve("patches_info.json");
		if (Files.exists(patchPath)) {
			JsonArray array;
			try {
				String readJsonFile = Utilities.readFile(patchPath);
				JsonReader reader = Json.createReader(new StringReader(readJsonFile));
				array = reader.readObject().getJsonArray("patches");
				for (int i = 0; i < array.size(); ++i) {
					JsonObject jsonObject = array.getJsonObject(i);
					arrayBuilder.add(jsonObject);
				}
			} catch (COM103 e) {
				// log warning message to user
				uplg.warnBoth("FILE_NOT_READABLE", patchPath);
			}
		}
		for (DownloadablePatch download : patchesToDownload) {
			JsonObjectBuilder patchInfo = Json.createObjectBuilder();
			patchInfo.add("description", download.getDescription());
			download.getPlatformName().ifPresent(s -> patchInfo.add("platform", s));
			download.getRuVersion().ifPresent(s -> patchInfo.add("releaseUpdate", s));
			JsonArrayBuilder fileList = Json.createArrayBuilder();
			for (DownloadableFile patchFile : download.getFilesToDownload()) {
				JsonObjectBuilder fileInfo = Json.createObjectBuilder();
				fileInfo.add("name", patchFile.getName());
				Optional.ofNullable(patchFile.getDigestMap().get("SHA-1")).ifPresent(v -> fileInfo.add("checksum", v));
				Optional.ofNullable(patchFile.getDigestMap().get("SHA-256")).ifPresent(v -> fileInfo.add("checksum-256", v));
				fileList.add(fileInfo.build());
			}
			patchInfo.add("files", fileList.build());
			arrayBuilder.add(patchInfo.build());
		}
		job.add("patches", arrayBuilder.build());
		Utilities.writeJsonToFile(patchPath, job.build(), uplg);
		uplg.info(lang.entxt("END"));
	}

	public static byte[] readBytesFromFile(Path keyFile) throws UPDATER109 {
		try {
			return Files.readAllBytes(keyFile);
		} catch (IOException e) {
			throw new UPDATER109(e, keyFile);
		}
	}

	public static void writeBytesToFile(Path keyFile, byte[] publicKeyBytes) throws UPDATER110 {
		try {
			Files.write(keyFile, publicKeyBytes);
		} catch (IOException e) {
			throw new UPDATER110(e, keyFile);
		}
	}

	public static boolean hasPublicPrivateKeys() {
		KeyStore ks = KeyStore.getInstance();
		try {
			return ks.hasAlias("PKEY1") && ks.hasAlias("PKEY2");
		} catch (CommonException e) {
			return false;
		}
	}

	/**
	 * Write rootsh info to a json file @ ($PATCH_DIRECTORY, rootsh.json).
	 *
	 * @param patchFolder the output folder
	 */
	public static void createRootshJson(Path patchFolder, Path rootScriptPath, Map<String, String> rootScriptMap, Path oraInstRootScriptPath, Map<String, String> oraInstRootScriptMap, UpgLogger uplg) {
		uplg.info(lang.entxt("START"));
		JsonObjectBuilder job = Json.createObjectBuilder();
		JsonArrayBuilder allRootUpgScripts = Json.createArrayBuilder();
		Path rootPath = patchFolder.resolve("rootsh.json");

		boolean createRootNode = false;
		JsonArrayBuilder nonSharedHostListNode = Json.createArrayBuilder();
		for (Map.Entry<String, String> k : rootScriptMap.entrySet()) {
			if (k.getValue().equalsIgnoreCase("YES")) {
				createRootNode = true;
				nonSharedHostListNode.add(k.getKey());
			}
		}
		if (createRootNode) {
			JsonObjectBuilder rootScript = Json.createObjectBuilder();
			rootScript.add("rootScript", rootScriptPath.toString());
			rootScript.add("hosts", nonSharedHostListNode.build());
			allRootUpgScripts.add(rootScript.build());
		}

		boolean createOraInstRootScript = false;
		JsonArrayBuilder nonSharedHostListNode1 = Json.createArrayBuilder();
		for (Map.Entry<String, String> k : oraInstRootScriptMap.entrySet()) {
			if (k.getValue().equalsIgnoreCase("YES")) {
				createOraInstRootScript = true;
				nonSharedHostListNode1.add(k.getKey());
			}
		}
		if (createOraInstRootScript) {
			JsonObjectBuilder rootScript = Json.createObjectBuilder();
			rootScript.add("rootScript", oraInstRootScriptPath.toString());
			rootScript.add("hosts", nonSharedHostListNode1.build());
			allRootUpgScripts.add(rootScript.build());
		}

		if (createRootNode || createOraInstRootScript) {
			job.add("scripts", allRootUpgScripts.build());
			Utilities.writeJsonToFile(rootPath, job.build(), uplg);
		}
		uplg.info(lang.entxt("END"));
	}

	public static String getCauseFromHttpResponse(Throwable original, UpgLogger uplg) {
		final String defMsg = lang.txt("URD_NO_MESSAGE");
		Throwable t = original;
		// Walk the cause chain looking for an HTTP failure with a service response
		while (t != null) {
			if (t instanceof HTTP100) {
				final String jsonOutput = ((HTTP100) t).getOutput();
				try {
					final UpdaterJsonResponse ujr = new UpdaterJsonResponse(jsonOutput, uplg);
					final UpdaterJsonResponseQuery qOut = new UpdaterJsonResponseQuery(ujr);
					final Optional<String> requestStatus0 = qOut.getMessage();
					return requestStatus0.orElse(defMsg);
				} catch (UPDATER105 e) {
					uplg.info("", e);
				}
			}
			t = t.getCause();
		}
		return defMsg;
	}
}
