/*
 * Accumulates the settings of one patching job through chained setters, then hands itself to
 * PatchConfig in build(). Along the way it strips trailing file separators from paths, checks
 * versions against the supported list, and parses the comma-separated patch list into a map from
 * patch-apply type to version or bug numbers. Undefined string settings hold the sentinel "N/A",
 * which many methods test for. Several setters read earlier state: setGear must come first, and
 * sourceVersion must be known before the patch list can be alias-expanded. The enforce* methods
 * then check setting combinations, and the cluster check runs olsnodes to fill node names.
 */
package oracle.patch.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.IgnoreOpatchConflict;
import oracle.patch.pojo.InstallAccount;
import oracle.patch.pojo.InstallGroup;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;
import oracle.patch.pojo.binaryoption.BinaryOption;
import oracle.patch.pojo.binaryoption.OracleHomeBinaryOptions;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;

/**
 * Mutable builder whose package-visible fields are read when PatchConfig is constructed from it;
 * setters return this so calls can be chained.
 */
public class PatchConfigBuilder implements ConfigBuilder<PatchConfig> {

  /**
   * Supplies the logger, deploy mode, config parser and global log base; stays null until setGear,
   * so methods that read it need setGear called first.
   */
  private PatchSettingsGear gear = null;
  /**
   * Configuration prefix used only to label log and error messages.
   */
  String prefix = "N/A";
  Path folder = Paths.get(Constants.TMP_DIR);
  /**
   * Patch-apply type mapped to its numbers: bug numbers for PATCH_NUMBER, packed versions such as
   * 1921 for RU, OJVM or OCW, and an empty list for bare keywords.
   */
  Map<PatchApply, List<Integer>> patchApplyMap;
  List<Integer> ignoredConflicts;
  DbAvailability dbAvailability;
  PatchMethod patchMethod;
  GoldImage configGoldImage;
  GoldImage downloadGoldImage;
  GoldImage useGoldImage;
  IgnoreOpatchConflict createHomeConflictResolutionType;
  boolean download = false;
  AruPlatformDetails aruPlatformDetails;
  String proxyServer = "N/A";
  String sshServer = "N/A";
  String oPatchVersion = "N/A";
  String invLocation = "N/A";
  String invGroup = "N/A";
  boolean ignorePreReqFailure = false;
  String sid = "N/A";
  String dbName = "N/A";
  String sourceHome = "N/A";
  String sourceBase = "N/A";
  String sourceOrabaseHome = "N/A";
  String sourceOracleBaseConfig = "N/A";
  String sourceTnsAdminDir = "N/A";
  String sourceLdapAdminDir = "N/A";
  boolean sourceOHReadOnly = false;
  boolean sourceBasedConfigShared = false;
  String sourceVersion = "N/A";
  String sourceCompatible = "N/A";
  RACPojo sourceCluster;
  OracleHomeBinaryOptions sourceBinaryOptions;
  String instanceName = "N/A";
  String gridHome = "N/A";
  InstallSettings targetHomeSettings;
  String targetHome = "N/A";
  String targetBase = "N/A";
  String targetOrabaseHome = "N/A";
  String targetOracleBaseConfig = "N/A";
  String targetTnsAdminDir = "N/A";
  String targetLdapAdminDir = "N/A";
  String targetHomeName = "N/A";
  Map<BinaryOption, Boolean> targetBinaryOptions;
  Map<InstallGroup, String> targetOsGroups;
  DbEdition targetEdition = null;
  /**
   * Null means not set; build() then copies the source home's read-only flag.
   */
  Boolean targetOHReadOnly = null;
  boolean targetBaseConfigShared = false;
  /**
   * -1 marks an unset target major version; getTargetMajorVersion turns it into an empty Optional.
   */
  int targetMajorVersion = -1;
  String clusterNodes = "N/A";
  InstallAccount installAccount;
  String installAccountUser;
  boolean includeCreateTargetHome = true;
  boolean cdb = false;
  boolean patchJSON = false;
  boolean restoration = false;
  boolean dropGRPAfterPatching = false;
  boolean configProcessing = false;
  boolean queryDB = true;
  boolean isDeleteWinCredentialFile = true;
  boolean createHomeRuApply = false;
  /**
   * True only on Linux when the Oracle Linux 9 constant is set; enforceRuApplyRestriction does
   * nothing unless this holds.
   */
  boolean isOL9 = Constants.IS_LINUX && oracle.patch.context.Constants.ORACLE_LINUX_VERSION_9;
  boolean isRecommended = true;
  boolean terminateBlockingSessions = true;
  DbEdition dbEdition = null;
  DbCpu cpuCount = null;
  DatabaseRole dbRole = null;
  CommonWorkOption commonWorkOption = PatchWorkOption.normal;
  RacRollingOptions racRollingOption = RacRollingOptions.DISABLED;

  /**
   * Before, after, revert-before and revert-after user actions, each keyed by deploy mode and
   * filled only through setAction, which rejects a second defined action for the same mode.
   */
  final Map<DeployMode, UserAction> beforeAction = new HashMap<>();
  final Map<DeployMode, UserAction> afterAction = new HashMap<>();
  final Map<DeployMode, UserAction> revertBeforeAction = new HashMap<>();
  final Map<DeployMode, UserAction> revertAfterAction = new HashMap<>();

  List<Container> containerList;
  Map<Directory, String> paths = new HashMap<>();
  Map<Class<?>, Boolean> runCheckMap;
  Map<String, String> datapatchOptionsMap;
  Multimap<String, PatchRecord> patches;
  String logDir = "N/A";
  String traceDir = "N/A";
  String customEnv = "N/A";
  String startTime = "N/A";
  String checkListFile = "N/A";
  String patchNode = "N/A";
  String rmanCatalogConnectString = "N/A";
  String emcliPath = "N/A";
  String emTargetName = "N/A";
  String emBlackoutSuffix = "N/A";
  String winCredential = "N/A";
  String localNode = "N/A";
  String createListener = "N/A";
  String oraLpEnable = "N/A";
  Integer parallelStatsDegree = null;
  String drainTimeOut = "N/A";
  /**
   * Starts as a no-op logger so methods can log before setGear installs the gear's logger.
   */
  UpgLogger logger = Utilities.getNoLoggingLogger();

  private final Language lang = Language.getInstance();

  /**
   * Whole-string matches split three ways: group 1 a bare bug number, group 2 a keyword such as
   * RECOMMENDED, or group 3 a typed version where group 4 is RU, OJVM or OCW, groups 6 and 7 the
   * two version parts and group 9 an optional third digit.
   */
  final static Pattern patchPattern = Pattern.compile("^(\\d+)|([a-zA-Z]+)|((RU|OJVM|OCW):((\\d{2})\\.(\\d{1,2})(\\.(\\d))?))$");

  /**
   * Accepted versions for typed entries: 19.x or 21.x with one or two minor digits, 23 with one
   * minor digit, or 23.26 to 23.99 followed by a third part from 0 to 4.
   */
  final static Pattern versionPattern = Pattern.compile("((19|21)\\.\\d{1,2})|(23\\.\\d)|(23\\.(2[6-9]|[3-9][0-9])\\.[0-4])");
  /**
   * Collections start empty so getters work before any setter runs; the old_time_zones_exist check
   * defaults to off until timezoneUpg or addRunCheck turns it on.
   */
  public PatchConfigBuilder() {
    patchApplyMap = new HashMap<>();
    ignoredConflicts = Collections.emptyList();
    containerList = Collections.emptyList();
    runCheckMap = new HashMap<>();
    datapatchOptionsMap = Collections.emptyMap();
    patches = MultimapLinkedList.create();
    targetOsGroups = new HashMap<>();
    targetBinaryOptions = new HashMap<>();
    runCheckMap.put(old_time_zones_exist.class, false);
  }

  /**
   * Must run before setters that read gear, such as logDir, sourceVersion, targetMajorVersion and
   * targetHome; it also replaces the no-op logger with the gear's logger.
   */
  public PatchConfigBuilder setGear(PatchSettingsGear gear, String prefix) {
    this.gear = gear;
    this.prefix = prefix;
    logger = gear.getLogger();
    return this;
  }

  /**
   * Copies into a new list and does not keep the caller's list. Example: [PDB1, PDB$SEED,
   * CDB$ROOT] becomes [CDB$ROOT, PDB$SEED, PDB1]; other containers keep their relative order, and
   * repeated names stay repeated.
   */
  public PatchConfigBuilder containers(List<Container> containerList) {
    // Order the containers: CDB$ROOT first, then PDB$SEED, then all others
    this.containerList = new ArrayList<>();
    containerList.stream()
            .filter(c -> c.getName().equals("CDB$ROOT"))
            .forEach(this.containerList::add);
    containerList.stream()
            .filter(c -> c.getName().equals("PDB$SEED"))
            .forEach(this.containerList::add);
    // Third pass collects everything that is neither root nor seed, so each container lands in
    // exactly one of the three passes.
    containerList.stream()
            .filter(c -> !c.getName().equals("CDB$ROOT"))
            .filter(c -> !c.getName().equals("PDB$SEED"))
            .forEach(this.containerList::add);

    return this;
  }

  public PatchConfigBuilder folder(String folder) {
    this.folder = Paths.get(clean(folder));
    return this;
  }

  public PatchConfigBuilder ignoredConflicts(List<Integer> ignoredConflicts) {
    this.ignoredConflicts = ignoredConflicts;
    return this;
  }

  public PatchConfigBuilder setCreateHomeIgnoreOpatchConflict(IgnoreOpatchConflict conflictResolutionType) {
    this.createHomeConflictResolutionType = conflictResolutionType;
    return this;
  }

  public PatchConfigBuilder setClusterNodes(String clusterNodes) {
    this.clusterNodes = clusterNodes;
    return this;
  }

  public PatchConfigBuilder setGridHome(String gridHome) {
    this.gridHome = gridHome;
    return this;
  }

  public PatchConfigBuilder setIgnorePreReqFailure(boolean ignorePreReqFailure) {
    this.ignorePreReqFailure = ignorePreReqFailure;
    return this;
  }

  /**
   * Parses a list such as "RU:19.21,123456,RECOMMENDED" into patchApplyMap, replacing any earlier
   * map. Unparseable entries are logged and skipped, while a typed entry with an unsupported
   * version throws ConfigurationError.
   */
  public PatchConfigBuilder patchApplyList(String patchApplyList) {

    // Rejects repeated types before parsing, so each type key below is seen at most once.
    checkForDuplicatePatchApplyTypes(patchApplyList);

    // LinkedHashMap keeps the order in which the types were listed.
    Map<PatchApply, List<Integer>> map = new LinkedHashMap<>();

    // Upper-casing first lets keywords match enum constant names regardless of the case the user
    // typed.
    for (String apply : patchApplyList.toUpperCase().split(",")) {
      String applyTrim = apply.trim();
      Matcher paramMatcher = patchPattern.matcher(applyTrim);
      if (!paramMatcher.matches()) {
        logger.warn(lang.entxt("PCB_SKIP_PARAMETER", applyTrim));
      } else if (paramMatcher.group(2) != null) {
        PatchApply patchApply = PatchApply.valueOf(applyTrim);
        map.putIfAbsent(patchApply, Collections.emptyList());
      } else if (paramMatcher.group(3) != null) {
        boolean validVersion = versionPattern.matcher(paramMatcher.group(5)).matches();
        if (!validVersion) {
          throw new ConfigurationError(lang.txt("PCB_INVALID_VERSION", apply));
        } else {
          // Group 4 is RU, OJVM or OCW, so valueOf resolves it directly.
          PatchApply patchApply = PatchApply.valueOf(paramMatcher.group(4));
          List<Integer> bugList = map.getOrDefault(patchApply, new ArrayList<>());
          int versionWithoutDot;
          // Each part is zero-padded to two digits and the result parsed as one integer. Example:
          // "RU:23.26.1" gives 23, 26 and 1, formatted as "232601", then 232601.
          if (paramMatcher.group(8) != null) {
            versionWithoutDot = Integer.parseInt(String.format("%02d%02d%02d", Integer.parseInt(paramMatcher.group(6)), Integer.parseInt(paramMatcher.group(7)),
                Integer.parseInt(paramMatcher.group(9))));
          } else {
            // Two-part version: "RU:19.21" gives "1921", then 1921; "OJVM:19.5" gives "1905".
            versionWithoutDot = Integer.parseInt(String.format("%02d%02d", Integer.parseInt(paramMatcher.group(6)), Integer.parseInt(paramMatcher.group(7))));
          }
          bugList.add(versionWithoutDot);
          // Stores the new list on first sight; on a later entry the fetched list is already in
          // the map and was extended in place.
          map.putIfAbsent(patchApply, bugList);
        }
      } else {
        // Bare numbers all collect under PATCH_NUMBER; for example "111,222" gives PATCH_NUMBER ->
        // [111, 222].
        List<Integer> bugList = map.getOrDefault(PatchApply.PATCH_NUMBER, new ArrayList<>());
        bugList.add(Integer.parseInt(applyTrim));
        map.putIfAbsent(PatchApply.PATCH_NUMBER, bugList);
      }
    }

    // True only when the whole raw list is RECOMMENDED in any case; surrounding spaces or extra
    // entries make it false.
    isRecommended = patchApplyList.equalsIgnoreCase(PatchApply.RECOMMENDED.toString());
    this.patchApplyMap = map;

    // Alias expansion needs the source major version, so it runs here only when sourceVersion was
    // set first; otherwise expandPatchApplyList must be called once the version is known.
    getSourceMajorVersion().ifPresent(version -> expandPatchApplyList());

    return this;
  }

  /**
   * Rebuilds patchApplyMap by replacing each type with the types it resolves to for the source
   * major version. It throws IllegalStateException if sourceVersion is still "N/A".
   */
  public void expandPatchApplyList() {
    Map<PatchApply, List<Integer>> map = new LinkedHashMap<>();

    for (Map.Entry<PatchApply, List<Integer>> entry : patchApplyMap.entrySet()) {
      PatchApply patchApply = entry.getKey();
      List<PatchApply> expandedList = patchApply.resolveAliases(getSourceMajorVersionOrElse());
      // An alias that resolves to several types is replaced by each of them with an empty list, so
      // any numbers it carried are dropped; putIfAbsent keeps an entry added earlier.
      if (expandedList.size() > 1) {
        expandedList.forEach(a -> map.putIfAbsent(a, Collections.emptyList()));
      } else {
        // A type that resolves to one or no type keeps its own key and numbers unchanged.
        map.put(patchApply, entry.getValue());
      }
    }

    this.patchApplyMap = map;
  }

  /**
   * Groups entries by the text before any colon, upper-cased. Example: "RU:19.21, ru:19.22" yields
   * RU twice and throws; "111,111" repeats a number and throws the patch-number message instead.
   */
  public void checkForDuplicatePatchApplyTypes(String patchApplyList) {
    // Check for duplicate Patch Apply Type
    Arrays.stream(patchApplyList.split(",")).map(String::trim).map(s -> s.split(":")[0].toUpperCase())
            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
            .filter(e -> e.getValue() > 1).map(Map.Entry::getKey).findFirst().ifPresent(type -> {
              // A purely numeric key is a repeated bug number rather than a repeated type, so it
              // gets its own message.
              if (type.matches("\\d+")) {
                throw new ConfigurationError(lang.txt("PCB_DUPLICATE_PATCH_NUMBER", prefix, type));
              } else {
                throw new ConfigurationError(lang.txt("PCB_DUPLICATE_TYPE", prefix, type));
              }
            });
  }

  /**
   * Empty list when no bare bug numbers were given.
   */
  public List<Integer> getPatchApplyBugNumbers() {
    return getPatchApplyMap().getOrDefault(PatchApply.PATCH_NUMBER, Collections.emptyList());
  }

  /**
   * Converts the packed RU number back to dotted form through PatchUtilities; empty when no RU
   * entry exists.
   */
  public Optional<String> getRUVersion() {
    return PatchUtilities.extractDotVersionString(getPatchApplyMap(), PatchApply.RU);
  }

  public Optional<String> getOJVMVersion() {
    return PatchUtilities.extractDotVersionString(getPatchApplyMap(), PatchApply.OJVM);
  }

  public Optional<String> getOCWVersion() {
    return PatchUtilities.extractDotVersionString(getPatchApplyMap(), PatchApply.OCW);
  }

  public PatchConfigBuilder dbAvailability(DbAvailability dbAvailability) {
    this.dbAvailability = dbAvailability;
    return this;
  }

  public PatchConfigBuilder patchMethod(PatchMethod patchMethod) {
    this.patchMethod = patchMethod;
    return this;
  }

  public PatchConfigBuilder download(boolean download) {
    this.download = download;
    return this;
  }

  /**
   * Sets all three gold-image fields at once, so a later downloadGoldImage call can override only
   * the download one; calling it after downloadGoldImage overwrites that value.
   */
  public PatchConfigBuilder configGoldImage(GoldImage goldImage) {
    this.configGoldImage = goldImage;
    this.downloadGoldImage = goldImage;
    this.useGoldImage = goldImage;
    return this;
  }

  public PatchConfigBuilder downloadGoldImage(GoldImage goldImage) {
    this.downloadGoldImage = goldImage;
    return this;
  }

  public PatchConfigBuilder aruPlatformDetails(AruPlatformDetails aruPlatformDetails) {
    this.aruPlatformDetails = aruPlatformDetails;
    return this;
  }

  public PatchConfigBuilder proxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
    return this;
  }

  public PatchConfigBuilder sshServer(String sshServer) {
    this.sshServer = sshServer;
    return this;
  }

  public PatchConfigBuilder sid(String sid) {
    this.sid = clean(sid);
    return this;
  }

  public PatchConfigBuilder dbName(String dbName) {
    this.dbName = clean(dbName);
    return this;
  }

  public PatchConfigBuilder sourceHome(String sourceHome) {
    this.sourceHome = clean(sourceHome);
    return this;
  }

  /**
   * The first defined value wins; once sourceBase is no longer "N/A", later calls are ignored.
   */
  public PatchConfigBuilder sourceBase(String sourceBase) {
    if (!this.sourceBase.equals("N/A"))
      return this;

    this.sourceBase = clean(sourceBase);
    return this;
  }

  public PatchConfigBuilder sourceOrabaseHome(String sourceOrabaseHome) {
    this.sourceOrabaseHome = clean(sourceOrabaseHome);
    return this;
  }

  public PatchConfigBuilder sourceOracleBaseConfig(String sourceOracleBaseConfig) {
    this.sourceOracleBaseConfig = clean(sourceOracleBaseConfig);
    return this;
  }

  /**
   * The default is computed from sourceHome, sourceOrabaseHome and sourceCluster as they stand
   * now, so set those first.
   */
  public PatchConfigBuilder sourceTnsAdminDir(String sourceTnsAdminDir) {
    this.sourceTnsAdminDir = CommonConfigUtils.getDefaultSourceTnsAdmin(clean(sourceTnsAdminDir), sourceHome, sourceOrabaseHome, sourceCluster, Constants.IS_WINDOWS, logger);
    return this;
  }

  public PatchConfigBuilder sourceLdapAdminDir(String sourceLdapAdminDir) {
    this.sourceLdapAdminDir = clean(sourceLdapAdminDir);
    return this;
  }

  public PatchConfigBuilder sourceOHReadOnly(boolean sourceOHReadOnly) {
    throw new IllegalStateException();
  }

  public PatchConfigBuilder sourceBasedConfigShared(boolean sourceBasedConfigShared) {
    this.sourceBasedConfigShared = sourceBasedConfigShared;
    return this;
  }

  /**
   * Validates the major version against the gear's supported list before storing; "N/A" passes
   * without a check.
   */
  public PatchConfigBuilder sourceVersion(String sourceVersion) {
    checkVersion(sourceVersion);
    this.sourceVersion = sourceVersion;
    return this;
  }

  public PatchConfigBuilder sourceCompatible(String sourceCompatible) {
    this.sourceCompatible = sourceCompatible;
    return this;
  }

  public PatchConfigBuilder sourceCluster(RACPojo sourceCluster) {
    this.sourceCluster = sourceCluster;
    return this;
  }

  public PatchConfigBuilder sourceBinaryOptions(OracleHomeBinaryOptions sourceBinaryOptions) {
    this.sourceBinaryOptions = sourceBinaryOptions;
    return this;
  }

  public PatchConfigBuilder instanceName(String instanceName) {
    this.instanceName = clean(instanceName);
    return this;
  }

  /**
   * Storing the home also recomputes includeCreateTargetHome, which reads gear, so setGear must
   * come first.
   */
  public PatchConfigBuilder targetHome(String targetHome) {
    this.targetHome = clean(targetHome);
    calculateIncludeCreateTargetHome();
    return this;
  }

  /**
   * 26 is treated as 23 before validation; for example targetMajorVersion(26) stores 23.
   */
  public PatchConfigBuilder targetMajorVersion(int targetMajorVersion) {
    targetMajorVersion = targetMajorVersion == 26 ? 23 : targetMajorVersion;
    checkVersion(String.valueOf(targetMajorVersion));
    this.targetMajorVersion = targetMajorVersion;
    return this;
  }

  public PatchConfigBuilder targetBase(String targetBase) {
    this.targetBase = targetBase;
    return this;
  }

  /**
   * Always throws; build() copies this value from sourceOrabaseHome.
   */
  public PatchConfigBuilder targetOrabaseHome(String targetOrabaseHome) {
    throw new IllegalStateException();
  }

  /**
   * Always throws; build() copies this value from sourceOracleBaseConfig.
   */
  public PatchConfigBuilder targetOracleBaseConfig(String targetOracleBaseConfig) {
    throw new IllegalStateException();
  }

  public PatchConfigBuilder targetTnsAdminDir(String targetTnsAdminDir) {
    throw new IllegalStateException();
  }

  public PatchConfigBuilder targetLdapAdminDir(String targetLdapAdminDir) {
    throw new IllegalStateException();
  }

  public PatchConfigBuilder targetOHReadOnly(boolean targetOHReadOnly) {
    this.targetOHReadOnly = targetOHReadOnly;
    return this;
  }

  /**
   * Always throws; build() copies this value from sourceBasedConfigShared.
   */
  public PatchConfigBuilder targetBaseConfigShared(boolean targetBaseConfigShared) {
    throw new IllegalStateException();
  }

  public PatchConfigBuilder dbEdition(DbEdition dbEdition) {
    this.dbEdition = dbEdition;
    return this;
  }

  public PatchConfigBuilder cpuCount(DbCpu cpuCount) {
    this.cpuCount = cpuCount;
    return this;
  }

  public PatchConfigBuilder dbRole(DatabaseRole dbRole) {
    this.dbRole = dbRole;
    return this;
  }

  public PatchConfigBuilder includeCreateTargetHome(boolean includeCreateTargetHome) {
    this.includeCreateTargetHome = includeCreateTargetHome;
    return this;
  }

  public PatchConfigBuilder cdb(boolean cdb) {
    this.cdb = cdb;
    return this;
  }

  public PatchConfigBuilder patchJSON(boolean patchJSON) {
    this.patchJSON = patchJSON;
    return this;
  }

  public PatchConfigBuilder restoration(boolean restoration) {
    this.restoration = restoration;
    return this;
  }

  public PatchConfigBuilder isDeleteWinCredentialFile(boolean isDeleteWinCredentialFile) {
    this.isDeleteWinCredentialFile = isDeleteWinCredentialFile;
    return this;
  }

  public PatchConfigBuilder dropGRPAfterPatching(boolean dropGRPAfterPatching) {
    this.dropGRPAfterPatching = dropGRPAfterPatching;
    return this;
  }

  public PatchConfigBuilder rmanCatalogConnectString(String rmanCatalogConnectString) {
    this.rmanCatalogConnectString = rmanCatalogConnectString;
    return this;
  }

  public PatchConfigBuilder beforeActionDeploy(UserAction action) {
    setAction(action, beforeAction, DeployMode.DEPLOY, "PCB_DUPLICATE_BEFORE_ACTION");
    return this;
  }

  public PatchConfigBuilder beforeActionCreateHome(UserAction action) {
    // Create-home actions pass an empty message key to setAction, so the text of a duplicate error
    // for them comes from an empty key.
    setAction(action, beforeAction, DeployMode.CREATE_HOME, "");
    return this;
  }

  public PatchConfigBuilder afterActionDeploy(UserAction action) {
    setAction(action, afterAction, DeployMode.DEPLOY, "PCB_DUPLICATE_AFTER_ACTION");
    return this;
  }

  public PatchConfigBuilder afterActionCreateHome(UserAction action) {
    setAction(action, afterAction, DeployMode.CREATE_HOME, "");
    return this;
  }

  public PatchConfigBuilder revertBeforeActionDeploy(UserAction action) {
    setAction(action, revertBeforeAction, DeployMode.DEPLOY, "PCB_DUPLICATE_REVERT_BEFORE_ACTION");
    return this;
  }

  public PatchConfigBuilder revertBeforeActionCreateHome(UserAction action) {
    setAction(action, revertBeforeAction, DeployMode.CREATE_HOME, "");
    return this;
  }

  public PatchConfigBuilder revertAfterActionDeploy(UserAction action) {
    setAction(action, revertAfterAction, DeployMode.DEPLOY, "PCB_DUPLICATE_REVERT_AFTER_ACTION");
    return this;
  }

  public PatchConfigBuilder revertAfterActionCreateHome(UserAction action) {
    setAction(action, revertAfterAction, DeployMode.CREATE_HOME, "");
    return this;
  }

  public PatchConfigBuilder setRacRollingOption(RacRollingOptions racRollingOption) {
    this.racRollingOption = racRollingOption;
    return this;
  }

  public PatchConfigBuilder setDrainTimeOut(String drainTimeOut) {
    this.drainTimeOut = drainTimeOut;
    return this;
  }

  /**
   * Records one action per deploy mode. A defined action over another defined one throws
   * ConfigurationError; an undefined action is stored only when the slot is empty. Example:
   * defined then undefined keeps the defined one; undefined then defined replaces it.
   */
  void setAction(UserAction action, Map<DeployMode, UserAction> configActionMap, DeployMode deployMode, String dupMsgText) {
    UserAction existingAction = configActionMap.get(deployMode);
    // Only a clash between two defined actions counts; undefined ones never trigger the error.
    boolean isDuplicate = existingAction != null && !existingAction.isUndefined() && !action.isUndefined();

    if (isDuplicate)
      throw new ConfigurationError(lang.txt(dupMsgText, prefix));

    if (!action.isUndefined() || existingAction == null)
      configActionMap.put(deployMode, action);
  }

  public PatchConfigBuilder paths(Map<Directory, String> paths) {
    this.paths = paths;
    return this;
  }

  public PatchConfigBuilder datapatchOptionsMap(Map<String, String> datapatchOptionsMap) {
    this.datapatchOptionsMap = datapatchOptionsMap;
    return this;
  }

  public PatchConfigBuilder patches(Multimap<String, PatchRecord> patches) {
    this.patches = patches;
    return this;
  }

  /**
   * "N/A" falls back to gear's global log base, which needs setGear first; the chosen path loses
   * one trailing separator.
   */
  public PatchConfigBuilder logDir(String logDir) {
    // If logDir is "N/A", then use global log dir as default value.
    this.logDir = clean((logDir.equals("N/A") ? this.gear.getGlobalLogsBase() : logDir));
    return this;
  }

  public PatchConfigBuilder traceDir(String traceDir) {
    this.traceDir = clean(traceDir);
    return this;
  }

  public PatchConfigBuilder customEnv(String customEnv) {
    this.customEnv = customEnv;
    return this;
  }

  public PatchConfigBuilder startTime(String startTime) {
    this.startTime = clean(startTime);
    return this;
  }

  public PatchConfigBuilder checkListFile(String checkListFile) {
    this.checkListFile = clean(checkListFile);
    return this;
  }

  public PatchConfigBuilder patchNode(String patchNode) {
    this.patchNode = clean(patchNode);
    return this;
  }

  public PatchConfigBuilder noop(Object any) {
    return this;
  }

  public PatchConfigBuilder addRunCheck(Class<?> runCheckClass, String runCheck) {
    // A null value or "NO" in any case, with spaces trimmed, disables the check; any other text,
    // including "yes" or an empty string, enables it.
    return addRunCheck(runCheckClass, runCheck != null && !runCheck.trim().equalsIgnoreCase("NO"));
  }

  public PatchConfigBuilder addRunCheck(Class<?> runCheckClass, boolean runCheck) {
    runCheckMap.put(runCheckClass, runCheck);
    return this;
  }

  public PatchConfigBuilder setConfigProcessing() {
    configProcessing = true;
    return this;
  }

  public PatchConfigBuilder setOPatchVersion(String oPatchVersion) {
    this.oPatchVersion = oPatchVersion;
    return this;
  }

  public PatchConfigBuilder emcliPath(String emcliPath) {
    this.emcliPath = emcliPath;
    return this;
  }

  public PatchConfigBuilder emTargetName(String emTargetName) {
    this.emTargetName = emTargetName;
    return this;
  }

  public PatchConfigBuilder emBlackoutSuffix(String emBlackoutSuffix) {
    this.emBlackoutSuffix = emBlackoutSuffix;
    return this;
  }

  /**
   * Writes the same map entry that the constructor sets to false, so the last call between this
   * and addRunCheck wins.
   */
  public PatchConfigBuilder timezoneUpg(boolean timezoneUpg) {
    runCheckMap.put(old_time_zones_exist.class, timezoneUpg);
    return this;
  }

  /**
   * "N/A" leaves the field unset. Otherwise the value is a directory and the stored value is the
   * absolute path of an XML file in it.
   */
  public PatchConfigBuilder winCredential(String winCredential) {
    if (winCredential.equalsIgnoreCase("N/A"))
      return this;

    boolean isLocal = PatchConfigParameters.winCredentialPath.isDefinedLocally(prefix);
    // Uses the SID as file name when the parameter is defined under this prefix and sid is
    // non-null, else "current_jobs". Example: "/tmp/cred" with SID ORCL gives
    // "/tmp/cred/ORCL.xml"; sid must be set before this call.
    String fileName = isLocal && sid != null ? sid : "current_jobs";
    this.winCredential = Paths.get(winCredential).resolve(fileName + ".xml").toAbsolutePath().toString();
    return this;
  }

  public PatchConfigBuilder createHomeRuApply(boolean createHomeRuApply) {
    this.createHomeRuApply = createHomeRuApply;
    return this;
  }

  /**
   * Each OS group setter fills one InstallGroup key in targetOsGroups; a repeat call replaces the
   * earlier group name.
   */
  public PatchConfigBuilder osDbaGroup(String osDbaGroup) {
    targetOsGroups.put(InstallGroup.SS_DBA_GRP, osDbaGroup);
    return this;
  }

  public PatchConfigBuilder osOperGroup(String osOperGroup) {
    targetOsGroups.put(InstallGroup.SS_OPER_GRP, osOperGroup);
    return this;
  }

  public PatchConfigBuilder osBackupGroup(String osBackupGroup) {
    targetOsGroups.put(InstallGroup.SS_BKP_GRP, osBackupGroup);
    return this;
  }

  public PatchConfigBuilder osDgGroup(String osDgGroup) {
    targetOsGroups.put(InstallGroup.SS_DGD_GRP, osDgGroup);
    return this;
  }

  public PatchConfigBuilder osKmGroup(String osKmGroup) {
    targetOsGroups.put(InstallGroup.SS_KMT_GRP, osKmGroup);
    return this;
  }

  public PatchConfigBuilder osRacGroup(String osRacGroup) {
    targetOsGroups.put(InstallGroup.SS_RAC_GRP, osRacGroup);
    return this;
  }

  public PatchConfigBuilder targetEdition(DbEdition targetEdition) {
    this.targetEdition = targetEdition;
    return this;
  }

  public PatchConfigBuilder invLocation(String invLocation) {
    this.invLocation = invLocation;
    return this;
  }

  public PatchConfigBuilder invGroup(String invGroup) {
    this.invGroup = invGroup;
    return this;
  }

  public PatchConfigBuilder bOptAsm(boolean option) {
    targetBinaryOptions.put(BinaryOption.ASM, option);
    return this;
  }

  public PatchConfigBuilder bOptDm(boolean option) {
    targetBinaryOptions.put(BinaryOption.DM, option);
    return this;
  }

  public PatchConfigBuilder bOptJox(boolean option) {
    targetBinaryOptions.put(BinaryOption.JOX, option);
    return this;
  }

  /**
   * Windows uses separate binary-option constants for OLAP, partitioning, RAT, unified audit and
   * dNFS, chosen by Constants.IS_WINDOWS at call time.
   */
  public PatchConfigBuilder bOptOlap(boolean option) {
    BinaryOption olap = (Constants.IS_WINDOWS ? BinaryOption.OLAP_WIN : BinaryOption.OLAP);
    targetBinaryOptions.put(olap, option);
    return this;
  }

  public PatchConfigBuilder bOptPart(boolean option) {
    BinaryOption part = (Constants.IS_WINDOWS ? BinaryOption.PART_WIN : BinaryOption.PART);
    targetBinaryOptions.put(part, option);
    return this;
  }

  public PatchConfigBuilder bOptRac(boolean option) {
    targetBinaryOptions.put(BinaryOption.RAC, option);
    return this;
  }

  public PatchConfigBuilder bOptRat(boolean option) {
    BinaryOption rat = (Constants.IS_WINDOWS ? BinaryOption.RAT_WIN : BinaryOption.RAT);
    targetBinaryOptions.put(rat, option);
    return this;
  }

  public PatchConfigBuilder bOptSdo(boolean option) {
    targetBinaryOptions.put(BinaryOption.SDO, option);
    return this;
  }

  public PatchConfigBuilder bOptUniaud(boolean option) {
    BinaryOption uniaud = (Constants.IS_WINDOWS ? BinaryOption.UNIAUD_WIN : BinaryOption.UNIAUD);
    targetBinaryOptions.put(uniaud, option);
    return this;
  }

  public PatchConfigBuilder bOptDNFS(boolean option) {
    BinaryOption dnfs = (Constants.IS_WINDOWS ? BinaryOption.DNFS_WIN : BinaryOption.DNFS);
    targetBinaryOptions.put(dnfs, option);
    return this;
  }

  /**
   * Parses with the Windows account-type pattern; an input that does not match leaves both account
   * fields unchanged.
   */
  public PatchConfigBuilder windowsAccountType(String windowsAccountType) {
    Matcher m = oracle.patch.context.Constants.WINDOWS_ACCOUNT_TYPE_PATTERN.matcher(windowsAccountType);
    if (m.matches()) {
      // Group 2 present means a named user account, whose name is in group 4.
      boolean isUser = m.group(2) != null;
      if (isUser) {
        installAccount = InstallAccount.USER;
        installAccountUser = m.group(4);
      } else {
        // Otherwise group 1 names the account type, upper-cased to match the enum;
        // installAccountUser is cleared.
        installAccount = InstallAccount.valueOf(m.group(1).toUpperCase());
        installAccountUser = null;
      }
    }
    return this;
  }

  public PatchConfigBuilder targetHomeName(String targetHomeName) {
    this.targetHomeName = targetHomeName;
    return this;
  }

  public PatchConfigBuilder terminateBlockingSessions(boolean terminateBlockingSessions) {
    this.terminateBlockingSessions = terminateBlockingSessions;
    return this;
  }

  /**
   * Only on Oracle Linux 9, this requires createHomeRuApply for CLONE from a source below 19.22
   * and for every OUTOFPLACE job; other patch methods are not checked.
   */
  public void enforceRuApplyRestriction() {
    if (!isOL9)
      return;

    boolean ruApplyMustBeTrue;
    switch (patchMethod) {
      case CLONE:
        // Example: source 19.21 compares below 19.22, so a clone needs RU apply; source 19.22 does
        // not.
        ruApplyMustBeTrue = Utilities.cmpVersions(sourceVersion, "19.22") < 0; 
        break;
      case OUTOFPLACE: 
        ruApplyMustBeTrue = true; 
        break;
      default: 
        return;
    }

    if (ruApplyMustBeTrue && !createHomeRuApply)
      throw new ConfigurationError(lang.txt("PCB_REQUIRES_RU_APPLY", prefix));
  }

  /**
   * For a RAC target without an OCW entry, adds OCW with an empty version list to the live map
   * returned by getPatchApplyMap.
   */
  public void enforcePatchApplyRestriction() {
    Map<PatchApply, List<Integer>> map = getPatchApplyMap();

    if (!map.containsKey(PatchApply.OCW) && isTargetDbRac()) {
      // The console notice is shown only when the list was not plain RECOMMENDED; the log line is
      // written either way.
      if (!isRecommended) {
        StdUtil.println(lang.txt("ADD_OCW_PATCH_AUTOMATICALLY", prefix));
      }
      logger.info(lang.entxt("PCB_ADD_OCW", prefix));
      map.putIfAbsent(PatchApply.OCW, Collections.emptyList());
    }
  }

  /**
   * For a RAC target with RU apply off: if the ruApply parameter is not set for this prefix, it is
   * switched on; if it is set, an explicit choice keeps it off and the method throws.
   */
  public void enforceRacRuApplyRestriction() {
    if (isTargetDbRac()) {
      if (createHomeRuApply)
        return;

      Optional<String> ruApplyO = CommonConfigUtils.isParameterDefined(gear.getConfigFileParser(), PatchConfigParameters.ruApply, prefix);
      if (!ruApplyO.isPresent()) {
        logger.info(lang.entxt("PCB_SET_RU_APPLY", prefix));
        createHomeRuApply = true;
      } else {
        throw new ConfigurationError(lang.txt("PCB_REQUIRES_RU_APPLY", prefix));
      }
    }
  }

  /**
   * Requires RU apply when the source major version is 23 or higher. An unset parameter counts as
   * YES and turns it on; an explicit NO throws. An unknown source version throws
   * IllegalStateException.
   */
  public void requireRuApplyFor23() {
    if (createHomeRuApply)
      return;

    if (getSourceMajorVersionOrElse() < 23)
      return;

    String ruApply = CommonConfigUtils.isParameterDefined(gear.getConfigFileParser(), PatchConfigParameters.ruApply, prefix)
            .orElse("YES");

    if (ruApply.equalsIgnoreCase("NO"))
      throw new ConfigurationError(lang.txt("PCB_REQUIRES_RU_APPLY", prefix));
    else
      createHomeRuApply = true;
  }

  /**
   * Determines the grid home and fills clusterNodes and localNode for RAC jobs, or validates
   * user-supplied nodes; single-instance sources with a known home and no node list return early.
   */
  public void enforceClusterNodesRestriction() {
    if (!this.isSourceDbRac() && this.isSourceHomeDefined() && this.clusterNodes.equals("N/A")) {
      logger.info(lang.entxt("PCB_SI_DB", prefix));
      return;
    }
    // Runs before the RAC tests below because isSourceDbRac can fall back to whether gridHome is
    // set, so finding the grid home can change the answer.
    setGridHomePath();
    logger.info(lang.entxt("LOG_ONE_VALUE", gridHome));
    // User-supplied nodes are kept but require a RAC target; only the local node is looked up.
    if (this.clusterNodes != null && !this.clusterNodes.equals("N/A")) {
      if (!this.isTargetDbRac()) {
        throw new ConfigurationError(lang.txt("PCB_CLUSTER_REQUIRES_YES", prefix));
      }
      setLocalNode();
    } else {
      // With no node list, a non-RAC target needs nothing more.
      if (!this.isTargetDbRac()) {
        logger.info(lang.txt("DBV_M2")); //Not RAC DB so nothing to be done
        return;
      }

      if (this.gridHome == null || this.gridHome.equals("N/A")) {
        if (isTargetDbRac()) {
          throw new ConfigurationError(lang.entxt("PCB_RAC_REQUIRES_GRID_RUNNING", prefix));
        }
      }

      if (!this.isSourceHomeDefined() &&
              this.gear.getDeployMode().equals(DeployMode.CREATE_HOME) && this.isTargetDbRac()) {
        StdUtil.println(lang.txt("PCB_INFORM_USER_GRID_DETECTED"));
      }

      // Discovers the node list itself via olsnodes, which also sets the local node.
      setClusterNodeValues();
    }
  }

  /**
   * Runs olsnodes from the grid home's bin directory and turns its one-name-per-line output into a
   * comma-separated list. Example: "node1\nnode2\n" becomes "node1,node2," and then "node1,node2".
   * A failed run throws ConfigurationError.
   */
  private void setClusterNodeValues() {
    logger.info(lang.entxt("PCB_SET_NODE", this.gridHome, prefix));
    Path olsnodesPath = Paths.get(this.gridHome).resolve("bin").resolve("olsnodes");
    // Runs with an empty environment, so the command does not pick up variables from the current
    // process.
    ExecuteProcess olsnodesProcess = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
    ExecuteProcess.ProcessResult olsnodesResult = olsnodesProcess.doCmds(Collections.singletonList(olsnodesPath.toString()), Collections.emptyList(), null);
    if (olsnodesResult.wasSuccessful()) {
      this.clusterNodes = olsnodesResult.getRawOutput().replace("\n", ",").replaceAll(",\\s*$", "");
      logger.info(lang.entxt("PCB_CLUSTER_NODES", this.clusterNodes));
      setLocalNode();
    } else {
      throw new ConfigurationError(lang.entxt("PCB_RAC_FINDING_CLUSTER_NODES"));
    }
  }

  /**
   * Runs olsnodes -l from the grid home and stores the trimmed output as localNode; it throws if
   * the grid home is unknown or the command fails.
   */
  public void setLocalNode() {
    if (this.gridHome == null || this.gridHome.equals("N/A")) {
      throw new ConfigurationError(lang.entxt("PCB_RAC_REQUIRES_GRID_RUNNING", prefix));
    }

    logger.info(lang.entxt("PCB_SET_LOCAL_NODE", this.gridHome, prefix));
    Path olsnodesPath = Paths.get(this.gridHome).resolve("bin").resolve("olsnodes");
    ExecuteProcess getLocalNodeProcess = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
    ExecuteProcess.ProcessResult localNodeResult = getLocalNodeProcess.doCmds(Arrays.asList(olsnodesPath.toString(), "-l"), Collections.emptyList(), null);
    if (localNodeResult.wasSuccessful()) {
      this.localNode = clean(localNodeResult.getRawOutput()).trim();
      logger.info(lang.entxt("PCB_LOCAL_NODE", this.localNode));
    } else {
      throw new ConfigurationError(lang.entxt("PCB_RAC_FINDING_LOCAL_NODE"));
    }
  }

  /**
   * Runs the platform's grid-path command. If the output says grid is not running, gridHome stays
   * as it was; otherwise a successful run sets gridHome from the first GRID_HOME regex group, or
   * to "N/A" when that path is not an existing directory. A failed run changes nothing.
   */
  private void setGridHomePath(){
    ExecuteProcess findGridPathProcess = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
    ExecuteProcess.ProcessResult gridPathResult = findGridPathProcess.doCmds(oracle.patch.context.Constants.getFindGridPathCommand(), Collections.emptyList(), null);

    if (gridPathResult.getRawOutput().contains("grid is not running")) {
      logger.info(lang.txt("DBV_M2")); //Grid is not running, grid home stays undefined
    } else {
      if (gridPathResult.wasSuccessful()) {
        Pattern gridHomePattern = Pattern.compile(oracle.patch.context.Constants.GRID_HOME);
        Matcher gridHomeMatcher = gridHomePattern.matcher(gridPathResult.getRawOutput());
        Optional<String> gridHomeO = gridHomeMatcher.find() ? Optional.ofNullable(gridHomeMatcher.group(1)) : Optional.empty();
        setGridHome(gridHomeO.map(Paths::get)
                .filter(Files::exists)
                .filter(Files::isDirectory)
                .map(Path::toString)
                .orElse("N/A"));
      }
    }
  }

  public PatchConfigBuilder setLocalNode(String localNode) {
    this.localNode = localNode;
    return this;
  }

  public PatchConfigBuilder createListener(String createListener) {
    this.createListener = createListener;
    return this;
  }

  public PatchConfigBuilder oraLpEnable(String oraLpEnable) {
    this.oraLpEnable = oraLpEnable;
    return this;
  }

  public String getOraLpEnable() {
    return oraLpEnable;
  }

  public PatchConfigBuilder parallelStatsDegree(Integer parallelStatsDegree) {
    this.parallelStatsDegree = parallelStatsDegree;
    return this;
  }

  public PatchConfigBuilder setQueryDB(boolean queryDB) {
    this.queryDB = queryDB;
    return this;
  }

  public PatchConfigBuilder setCommonWorkOption(CommonWorkOption commonWorkOption) {
    this.commonWorkOption = commonWorkOption;
    return this;
  }

  /**
   * Uses the RAC binary-option flag of the source home when binary options are known. Otherwise
   * the source counts as RAC when a grid home is set, or when no source home is defined but
   * cluster nodes are given.
   */
  public boolean isSourceDbRac() {
    return Optional.ofNullable(this.sourceBinaryOptions)
            .map(OracleHomeBinaryOptions::getOptionMap)
            .map(m -> m.getOrDefault(BinaryOption.RAC, false))
            .orElse((!this.isSourceHomeDefined() && !this.clusterNodes.equals("N/A")) || !this.gridHome.equals("N/A"));
  }

  /**
   * A target is RAC only if the source is; the target's RAC binary option defaults to true, so
   * only bOptRac(false) turns it off.
   */
  public boolean isTargetDbRac() {
    if (isSourceDbRac()) {
      return targetBinaryOptions.getOrDefault(BinaryOption.RAC, true);
    }
    return false;
  }

  /**
   * Removes one trailing separator, with backslashes in Constants.FILE_SEP escaped so the regex
   * matches it literally. Example with "/": "/u01/app/" becomes "/u01/app", and "/u01//" becomes
   * "/u01/".
   */
  private String clean(String val) {
    return val.replaceAll(Constants.FILE_SEP.replace("\\", "\\\\") + "$", "");
  }

  /**
   * Derives the remaining target-side values from the source side, fixes the BASE_IMAGE entry,
   * then constructs PatchConfig from this builder. The derived fields are overwritten on each
   * call.
   */
  @Override
  public PatchConfig build() {
    // The source home counts as read-only whenever its config base differs from the home path.
    sourceOHReadOnly = !this.sourceOracleBaseConfig.equals(this.sourceHome);
    // An unset target base falls back to the source base.
    targetBase = !targetBase.equals("N/A") ? targetBase : sourceBase;
    targetOracleBaseConfig = sourceOracleBaseConfig;
    targetOrabaseHome = sourceOrabaseHome;
    targetOHReadOnly = targetOHReadOnly != null ? targetOHReadOnly : sourceOHReadOnly;
    targetBaseConfigShared = sourceBasedConfigShared;

    // OUTOFPLACE jobs always carry a BASE_IMAGE entry with no numbers; every other method has it
    // removed, even if the user listed it.
    if (patchMethod == PatchMethod.OUTOFPLACE) {
      patchApplyMap.put(PatchApply.BASE_IMAGE, Collections.emptyList());
    } else {
      patchApplyMap.remove(PatchApply.BASE_IMAGE);
    }

    return new PatchConfig(this);
  }

  public String getDbName() {
    return dbName;
  }

  public String getSid() {
    return sid;
  }

  public String getSourceVersion() {
    return sourceVersion;
  }

  /**
   * Empty while sourceVersion is "N/A"; otherwise the major part as computed by
   * Utilities.getMajorVersion.
   */
  public Optional<Integer> getSourceMajorVersion() {
    if (sourceVersion.equals("N/A"))
      return Optional.empty();

    return Optional.of(Utilities.getMajorVersion(sourceVersion));
  }

  /**
   * Throws IllegalStateException when the source version is unknown; callers rely on this instead
   * of checking the Optional.
   */
  public int getSourceMajorVersionOrElse() {
    return getSourceMajorVersion().orElseThrow(IllegalStateException::new);
  }

  public Optional<Integer> getTargetMajorVersion() {
    return targetMajorVersion == -1 ? Optional.empty() : Optional.of(targetMajorVersion);
  }

  public String getSourceHome() {
    return sourceHome;
  }

  public boolean isSourceHomeDefined() {
    return sourceHome != null && !sourceHome.equals("N/A");
  }

  public String getTargetHome() {
    return targetHome;
  }

  public PatchMethod getPatchMethod() {
    return patchMethod;
  }

  /**
   * Returns the live map, not a copy, so callers such as enforcePatchApplyRestriction change
   * builder state; an empty map only logs a warning.
   */
  public Map<PatchApply, List<Integer>> getPatchApplyMap() {
    if (patchApplyMap.isEmpty())
      logger.warn(lang.entxt("PCB_APPLY_MAP_NOT_POPULATED"));

    return patchApplyMap;
  }

  public boolean isQueryDB() {
    return queryDB;
  }

  public DbEdition getDbEdition() {
    return dbEdition;
  }

  public DatabaseRole getDbRole() {
    return dbRole;
  }

  public AruPlatformDetails getAruPlatformDetails() {
    return aruPlatformDetails;
  }

  public boolean isIncludeCreateTargetHome() {
    return includeCreateTargetHome;
  }

  public InstallAccount getInstallAccount() {
    return installAccount;
  }

  public String getInstallAccountUser() {
    return installAccountUser;
  }

  /**
   * Empty when winCredential is still undefined.
   */
  public Optional<String> getWinCredentialO() {
    return Utilities.getNotDefinedOptional(winCredential);
  }

  public boolean isDownload() {
    return download;
  }

  public Path getFolder() {
    return folder;
  }

  public GoldImage getConfigGoldImage() {
    return configGoldImage;
  }

  public GoldImage getDownloadGoldImage() {
    return downloadGoldImage;
  }

  public GoldImage getUseGoldImage() {
    return useGoldImage;
  }

  public String getPrefix() {
    return prefix;
  }

  public RACPojo getSourceCluster() {
    return sourceCluster;
  }

  public CommonWorkOption getWorkOption() {
    return commonWorkOption;
  }

  /**
   * "N/A" skips the check. Otherwise the major version must be in the gear's supported list, and
   * the error message lists the supported versions.
   */
  private void checkVersion(String version) {
    if(version.equals("N/A"))
      return;

    if (!PatchUtilities.checkMajorVersionIsSupported(gear, Utilities.getMajorVersion(version))) {
      throw new ConfigurationError(lang.txt("CONFIG_SOURCE_VERSION", prefix, version,
              PatchUtilities.getSupportedVersionList(gear)));
    }
  }

  /**
   * Decides whether the job must create the target home, from whether the target path is missing
   * or empty. It is skipped for an undefined home and for download deploy modes, which keep the
   * previous value.
   */
  private void calculateIncludeCreateTargetHome() {
    if (targetHome.equals("N/A"))
      return;

    if (gear.getDeployMode().isDownload())
      return;

    try {
      this.includeCreateTargetHome = PatchUtilities.checkIfNotExistsOrEmpty(Paths.get(targetHome), logger);
    } catch (IOException e) {
      // A failure while walking the directory becomes a ConfigurationError naming the target home.
      throw new ConfigurationError(lang.txt("THL_DIR_WALK_FAIL", targetHome));
    }
  }

  /**
   * Builds the target home install settings from this builder. Download deploy modes skip it and
   * leave targetHomeSettings unset.
   */
  public PatchConfigBuilder generateTargetOHSettings() {
    if (gear.getDeployMode().isDownload())
      return this;

    targetHomeSettings = InstallSettings.newSettings(this);
    return this;
  }
}
