/*
 * Holds the patching settings of one configuration entry and answers the CommonConfig interface
 * for them, so code shared with the upgrade can read a patch entry like any other. Many interface
 * methods return fixed answers for patching: no target CDB, no cloned databases, no tuning
 * settings, normal-mode patching, and containers keeping their names. The constructor copies the
 * builder's values once. It derives the target TNS and LDAP directories, falling back to the
 * source ones, and turns a null read-only flag into false. Two parts stay mutable after
 * construction: the directory map, changed through addPath and clearPathMap, and the map of
 * patches to apply, which the remove methods shrink. Equality and hashing use the prefix and SID
 * only.
 */
package oracle.patch.config;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.IgnoreOpatchConflict;
import oracle.patch.pojo.InstallAccount;
import oracle.patch.pojo.InstallGroup;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchMethod;
import oracle.patch.pojo.binaryoption.BinaryOption;
import oracle.patch.pojo.binaryoption.OracleHomeBinaryOptions;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Model class for the patch operation of one entry (prefix) of the configuration file.
 * It is created by {@link PatchConfigBuilder#build()} once all the values of the entry
 * have been read, validated and derived.
 */
public final class PatchConfig implements CommonConfig, Serializable {

  private static final long serialVersionUID = 2093764563276153741L;
  /**
   * Gives the localised messages of the exceptions thrown by getPath and addPath.
   */
  private static final Language lang = Language.getInstance();

  private final String prefix;
  private final String folder;
  /**
   * Maps each kind of patch to its patch numbers. It is a LinkedHashMap copy, so the kinds keep
   * their configuration order, and the remove methods may change it after construction.
   */
  private final Map<PatchApply, List<Integer>> patchApplyMap;
  private final List<Integer> ignoredConflicts;
  private final DbAvailability dbAvailability;
  private final PatchMethod patchMethod;
  private final GoldImage configGoldImage;
  private final GoldImage downloadGoldImage;
  private final GoldImage useGoldImage;
  private final IgnoreOpatchConflict createHomeConflictResolutionType;
  private final boolean download;
  private final AruPlatformDetails aruPlatformDetails;
  private final String proxyServer;
  private final String sshServer;
  private final String oPatchVersion;
  private final String invLocation;
  private final String invGroup;
  private final boolean ignorePreReqFailure;
  private final String sid;
  private final String dbName;
  private final String sourceHome;
  private final String sourceBase;
  private final String sourceOrabaseHome;
  private final String sourceOracleBaseConfig;
  private final String sourceTnsAdminDir;
  private final String sourceLdapAdminDir;
  private final boolean sourceOHReadOnly;
  private final boolean sourceBasedConfigShared;
  private final String sourceVersion;
  private final String sourceCompatible;
  private final RACPojo sourceCluster;
  private final OracleHomeBinaryOptions sourceBinaryOptions;
  private final String instanceName;
  private final String gridHome;
  private final InstallSettings targetHomeSettings;
  private final String targetHome;
  private final String targetBase;
  private final String targetOrabaseHome;
  private final String targetOracleBaseConfig;
  private final String targetTnsAdminDir;
  private final String targetLdapAdminDir;
  private final String targetHomeName;
  private final Map<BinaryOption, Boolean> targetBinaryOptions;
  private final Map<InstallGroup, String> targetOsGroups;
  private final DbEdition targetEdition;
  private final boolean targetOHReadOnly;
  private final boolean targetBaseConfigShared;
  /**
   * -1 means no target version was given; getTargetVersion and getTargetMajorVersion both test for
   * it.
   */
  private final int targetMajorVersion;
  private final String clusterNodes;
  private final InstallAccount installAccount;
  private final String installAccountUser;
  private final boolean includeCreateTargetHome;
  private final boolean cdb;
  private final boolean patchJSON;
  private final boolean restoration;
  private final boolean dropGRPAfterPatching;
  private final boolean configProcessing;
  private final boolean queryDB;
  private final boolean isDeleteWinCredentialFile;
  private final boolean createHomeRuApply;
  private final boolean isRecommended;
  private final boolean terminateBlockingSessions;
  private final DbEdition dbEdition;
  private final DbCpu cpuCount;
  private final DatabaseRole dbRole;
  private final CommonWorkOption workOption;
  private final RacRollingOptions racRollingOption;
  private final Map<DeployMode, UserAction> beforeAction;
  private final Map<DeployMode, UserAction> afterAction;
  private final Map<DeployMode, UserAction> revertBeforeAction;
  private final Map<DeployMode, UserAction> revertAfterAction;
  private final List<Container> containerList;
  private final Map<Directory, String> paths;
  private final Map<Class<?>, Boolean> runCheckMap;
  private final Map<String, String> datapatchOptionsMap;
  private final Multimap<String, PatchRecord> patches;
  private final String logDir;
  private final String traceDir;
  private final String customEnv;
  private final String startTime;
  private final String checkListFile;
  private final String patchNode;
  private final String rmanCatalogConnectString;
  private final String emcliPath;
  private final String emTargetName;
  private final String emBlackoutSuffix;
  private final String winCredential;
  private final String localNode;
  private final String createListener;
  private final String oraLpEnable;
  /**
   * Null means not given; getParallelStatsDegree then reports "N/A".
   */
  private final Integer parallelStatsDegree;
  private final String drainTimeOut;
  private final boolean sourceDbRac;
  private final boolean targetDbRac;

  /**
   * Package-private, so only code in this package, such as PatchConfigBuilder.build(), can
   * construct one. The builder's fields read here must already hold their final values.
   */
  PatchConfig(PatchConfigBuilder builder) {
    this.prefix = builder.prefix;
    // Stored as a String; getFolder builds a new Path from it on each call.
    this.folder = builder.folder.toString();
    // Copied so that removals through removeFromPatchApplyList and removePatchApplyBugNumbers do
    // not change the builder's map, while the configuration order of the kinds is kept.
    this.patchApplyMap = new LinkedHashMap<>(builder.patchApplyMap);
    this.ignoredConflicts = builder.ignoredConflicts;
    this.dbAvailability = builder.dbAvailability;
    this.patchMethod = builder.patchMethod;
    this.configGoldImage = builder.configGoldImage;
    this.downloadGoldImage = builder.downloadGoldImage;
    this.useGoldImage = builder.useGoldImage;
    this.createHomeConflictResolutionType = builder.createHomeConflictResolutionType;
    this.download = builder.download;
    this.aruPlatformDetails = builder.aruPlatformDetails;
    this.proxyServer = builder.proxyServer;
    this.sshServer = builder.sshServer;
    this.oPatchVersion = builder.oPatchVersion;
    this.invLocation = builder.invLocation;
    this.invGroup = builder.invGroup;
    this.ignorePreReqFailure = builder.ignorePreReqFailure;
    this.sid = builder.sid;
    this.dbName = builder.dbName;
    this.sourceHome = builder.sourceHome;
    this.sourceBase = builder.sourceBase;
    this.sourceOrabaseHome = builder.sourceOrabaseHome;
    this.sourceOracleBaseConfig = builder.sourceOracleBaseConfig;
    this.sourceTnsAdminDir = builder.sourceTnsAdminDir;
    this.sourceLdapAdminDir = builder.sourceLdapAdminDir;
    this.sourceOHReadOnly = builder.sourceOHReadOnly;
    this.sourceBasedConfigShared = builder.sourceBasedConfigShared;
    this.sourceVersion = builder.sourceVersion;
    this.sourceCompatible = builder.sourceCompatible;
    this.sourceCluster = builder.sourceCluster;
    this.sourceBinaryOptions = builder.sourceBinaryOptions;
    this.instanceName = builder.instanceName;
    this.gridHome = builder.gridHome;
    this.targetHomeSettings = builder.targetHomeSettings;
    this.targetHome = builder.targetHome;
    this.targetBase = builder.targetBase;
    this.targetOrabaseHome = builder.targetOrabaseHome;
    this.targetOracleBaseConfig = builder.targetOracleBaseConfig;
    // A target of "N/A" takes the source value. For example, target "N/A" with source "/net/admin"
    // gives "/net/admin", while any other target is kept. The builder's target field must not be
    // null here, since equals is called on it.
    this.targetTnsAdminDir = builder.targetTnsAdminDir.equals("N/A") ? builder.sourceTnsAdminDir : builder.targetTnsAdminDir;
    this.targetLdapAdminDir = builder.targetLdapAdminDir.equals("N/A") ? builder.sourceLdapAdminDir : builder.targetLdapAdminDir;
    this.targetHomeName = builder.targetHomeName;
    this.targetBinaryOptions = builder.targetBinaryOptions;
    this.targetOsGroups = builder.targetOsGroups;
    this.targetEdition = builder.targetEdition;
    // The builder holds a Boolean that may be null; null is read as false.
    this.targetOHReadOnly = builder.targetOHReadOnly != null && builder.targetOHReadOnly;
    this.targetBaseConfigShared = builder.targetBaseConfigShared;
    this.targetMajorVersion = builder.targetMajorVersion;
    this.clusterNodes = builder.clusterNodes;
    this.installAccount = builder.installAccount;
    this.installAccountUser = builder.installAccountUser;
    this.includeCreateTargetHome = builder.includeCreateTargetHome;
    this.cdb = builder.cdb;
    this.patchJSON = builder.patchJSON;
    this.restoration = builder.restoration;
    this.dropGRPAfterPatching = builder.dropGRPAfterPatching;
    this.configProcessing = builder.configProcessing;
    this.queryDB = builder.queryDB;
    this.isDeleteWinCredentialFile = builder.isDeleteWinCredentialFile;
    this.createHomeRuApply = builder.createHomeRuApply;
    this.isRecommended = builder.isRecommended;
    this.terminateBlockingSessions = builder.terminateBlockingSessions;
    this.dbEdition = builder.dbEdition;
    this.cpuCount = builder.cpuCount;
    this.dbRole = builder.dbRole;
    this.workOption = builder.commonWorkOption;
    this.racRollingOption = builder.racRollingOption;
    // The four action maps and the path map are copied. The lists and the other maps, such as
    // containerList, runCheckMap and datapatchOptionsMap, are stored as given.
    this.beforeAction = new HashMap<>(builder.beforeAction);
    this.afterAction = new HashMap<>(builder.afterAction);
    this.revertBeforeAction = new HashMap<>(builder.revertBeforeAction);
    this.revertAfterAction = new HashMap<>(builder.revertAfterAction);
    this.containerList = builder.containerList;
    this.paths = new HashMap<>(builder.paths);
    this.runCheckMap = builder.runCheckMap;
    this.datapatchOptionsMap = builder.datapatchOptionsMap;
    this.patches = builder.patches;
    this.logDir = builder.logDir;
    this.traceDir = builder.traceDir;
    this.customEnv = builder.customEnv;
    this.startTime = builder.startTime;
    this.checkListFile = builder.checkListFile;
    this.patchNode = builder.patchNode;
    this.rmanCatalogConnectString = builder.rmanCatalogConnectString;
    this.emcliPath = builder.emcliPath;
    this.emTargetName = builder.emTargetName;
    this.emBlackoutSuffix = builder.emBlackoutSuffix;
    this.winCredential = builder.winCredential;
    this.localNode = builder.localNode;
    this.createListener = builder.createListener;
    this.oraLpEnable = builder.oraLpEnable;
    this.parallelStatsDegree = builder.parallelStatsDegree;
    this.drainTimeOut = builder.drainTimeOut;
    // Both cluster flags are asked of the builder once, here, and do not change afterwards.
    this.sourceDbRac = builder.isSourceDbRac();
    this.targetDbRac = builder.isTargetDbRac();
  }

  @Override
  public String getSid() {
    return sid;
  }

  @Override
  public String getDbName() {
    return dbName;
  }

  /**
   * The patch utility works on the database named by the SID; its unique name is the database name.
   */
  @Override
  public String getDbUniqueName() {
    return dbName;
  }

  @Override
  public String getInstanceName() {
    return instanceName;
  }

  @Override
  public boolean isCdb() {
    return cdb;
  }

  @Override
  public String getLogDir() {
    return logDir;
  }

  /**
   * Patching keeps the database in its container, so there is never a target CDB.
   */
  @Override
  public Optional<String> getOptionalTargetCdb() {
    return Optional.empty();
  }

  @Override
  public String getTargetCdb() {
    return "N/A";
  }

  @Override
  public Optional<Container> getContainer(String conName) {
    // Container names are compared case-insensitively and the first match in list order is
    // returned; a null name gives empty without searching.
    if (conName == null) {
      return Optional.empty();
    }
    return containerList.stream().filter(c -> c.getName().equalsIgnoreCase(conName)).findFirst();
  }

  /**
   * Containers are not renamed while patching, so the initial container is the final one.
   */
  @Override
  public Optional<Container> getInitialContainer(String conName) {
    return getContainer(conName);
  }

  @Override
  public String getCustomEnv() {
    return customEnv;
  }

  @Override
  public CommonWorkOption getCommonWorkOption() {
    return workOption;
  }

  public CommonWorkOption getWorkOption() {
    return workOption;
  }

  @Override
  public boolean isContainerRoot(String conName) {
    // True only for a CDB, whatever the case of the name, so on a non-CDB even "CDB$ROOT" gives
    // false.
    return cdb && conName != null && conName.equalsIgnoreCase("CDB$ROOT");
  }

  @Override
  public String getTraceDir() {
    return traceDir;
  }

  @Override
  public Path getPath(Directory path) {
    // An unknown directory throws IllegalArgumentException with a localised message instead of
    // returning null. This also happens for every directory after clearPathMap until it is added
    // again.
    String dir = paths.get(path);
    if (dir == null) {
      throw new IllegalArgumentException(lang.txt("UNKNOWN_DIRECTORY", path.name()));
    }
    return Paths.get(dir);
  }

  @Override
  public Map<Directory, String> getPathMap() {
    // A read-only view: it reflects later addPath and clearPathMap calls, but callers cannot
    // change the map through it.
    return Collections.unmodifiableMap(paths);
  }

  @Override
  public void clearPathMap() {
    paths.clear();
  }

  @Override
  public void addPath(Directory directory, Path dir) {
    // Each directory can be set only once. To replace one, clear the map first, because a second
    // addPath for the same key throws.
    if (paths.containsKey(directory)) {
      throw new IllegalArgumentException(lang.txt("DUPLICATE_DIRECTORY_KEY", directory.name()));
    }
    paths.put(directory, dir.toString());
  }

  /**
   * @return all the containers of the database but CDB$ROOT and PDB$SEED
   */
  @Override
  public List<Container> getPdbList() {
    // Names are compared case-insensitively, and the remaining containers keep the order of
    // containerList.
    return containerList.stream()
            .filter(c -> !c.getName().equalsIgnoreCase("CDB$ROOT"))
            .filter(c -> !c.getName().equalsIgnoreCase("PDB$SEED"))
            .collect(Collectors.toList());
  }

  /**
   * @return the containers, CDB$ROOT first, then PDB$SEED, then the others
   */
  @Override
  public List<Container> getContainerList() {
    return containerList;
  }

  @Override
  public boolean isIncludeCDBRoot() {
    return containerList.stream().anyMatch(c -> c.getName().equalsIgnoreCase("CDB$ROOT"));
  }

  @Override
  public boolean isIncludePDBSeed() {
    return containerList.stream().anyMatch(c -> c.getName().equalsIgnoreCase("PDB$SEED"));
  }

  @Override
  public String getStartTime() {
    return startTime;
  }

  @Override
  public boolean isRestoration() {
    return restoration;
  }

  @Override
  public boolean isDropGrp() {
    return dropGRPAfterPatching;
  }

  public boolean isDropGRPAfterPatching() {
    return dropGRPAfterPatching;
  }

  @Override
  public DbCpu getCpu() {
    return cpuCount;
  }

  @Override
  public String getCheckListFile() {
    return checkListFile;
  }

  @Override
  public String getNode() {
    return patchNode;
  }

  // checks not listed in the map are run by default
  @Override
  public boolean isRunCheck(Class<?> classInstance) {
    // A check class absent from the map runs; only an explicit false entry turns it off.
    return runCheckMap.getOrDefault(classInstance, true);
  }

  @Override
  public String getWinCredential() {
    return winCredential;
  }

  public Optional<String> getWinCredentialO() {
    return Utilities.getNotDefinedOptional(winCredential);
  }

  @Override
  public boolean isDeleteWinCredentialFile() {
    return isDeleteWinCredentialFile;
  }

  /**
   * Tuning settings belong to the upgrade; none are defined for patching.
   */
  @Override
  public Optional<String> getTuneSetting(TuneSetting setting) {
    return Optional.empty();
  }

  @Override
  public Optional<HcheckOption> getHcheckOption() {
    return Optional.empty();
  }

  /**
   * PDBs keep their names while patching, whatever the stage.
   */
  @Override
  public Function<Container, String> getPdbNameFunction(Enum<?> stage) {
    return Container::getName;
  }

  @Override
  public List<String> getPdbNamesList(Enum<?> stage) {
    // Returns a new mutable list on each call; since names are unchanged for patching, this is the
    // PDB names in list order.
    return getPdbList().stream().map(getPdbNameFunction(stage)).collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * The patch utility always patches in normal mode (the database is opened in the new home, then datapatch runs).
   */
  @Override
  public boolean isPatchingInNormalMode() {
    return true;
  }

  @Override
  public boolean isPatch() {
    return true;
  }

  @Override
  public boolean isGlobalUpgradeXML() {
    return false;
  }

  @Override
  public String getSourceHome() {
    return sourceHome;
  }

  public boolean isSourceHomeDefined() {
    // Null and "N/A" both mean no source home was given.
    return sourceHome != null && !sourceHome.equals("N/A");
  }

  @Override
  public String getSourceVersion() {
    return sourceVersion;
  }

  public Optional<Integer> getSourceMajorVersion() {
    if (sourceVersion == null || sourceVersion.equals("N/A")) {
      return Optional.empty();
    }
    // The major version comes from Utilities.getMajorVersion on the full version string; null or
    // "N/A" gives empty instead of calling it.
    return Optional.of(Utilities.getMajorVersion(sourceVersion));
  }

  @Override
  public String getSourceCompatible() {
    return sourceCompatible;
  }

  @Override
  public String getSourceBase() {
    return sourceBase;
  }

  @Override
  public String getSourceOrabaseHome() {
    return sourceOrabaseHome;
  }

  @Override
  public String getSourceOracleBaseConfig() {
    return sourceOracleBaseConfig;
  }

  @Override
  public String getSourceTnsAdminDir() {
    return sourceTnsAdminDir;
  }

  @Override
  public String getSourceLdapAdminDir() {
    return sourceLdapAdminDir;
  }

  @Override
  public boolean isSourceOHReadOnly() {
    return sourceOHReadOnly;
  }

  @Override
  public boolean isSourceBaseConfigShared() {
    return sourceBasedConfigShared;
  }

  @Override
  public DbEdition getDbEdition() {
    return dbEdition;
  }

  @Override
  public DatabaseRole getDbRole() {
    return dbRole;
  }

  @Override
  public Multimap<String, PatchRecord> getPatches() {
    return patches;
  }

  @Override
  public RACPojo getSourceCluster() {
    return sourceCluster;
  }

  @Override
  public Optional<String> getSourceService() {
    if (Constants.IS_WINDOWS) {
      // On Windows the service name comes from the SID in upper case (default locale), e.g. SID
      // "orcl" gives "OracleServiceORCL"; the SID must then not be null. On other systems there is
      // no service.
      return Optional.of("OracleService" + sid.toUpperCase());
    }
    return Optional.empty();
  }

  @Override
  public String getTargetHome() {
    return targetHome;
  }

  /**
   * Patching keeps the major version: the target version is the one given in the configuration
   * file, or else the source version.
   */
  @Override
  public String getTargetVersion() {
    // For example, targetMajorVersion 19 gives "19", while -1 gives the source version string as
    // stored, which may hold more than the major number.
    return targetMajorVersion != -1 ? String.valueOf(targetMajorVersion) : sourceVersion;
  }

  public Optional<Integer> getTargetMajorVersion() {
    return targetMajorVersion == -1 ? Optional.empty() : Optional.of(targetMajorVersion);
  }

  @Override
  public String getTargetBase() {
    return targetBase;
  }

  @Override
  public String getTargetOrabaseHome() {
    return targetOrabaseHome;
  }

  @Override
  public String getTargetOracleBaseConfig() {
    return targetOracleBaseConfig;
  }

  @Override
  public String getTargetTnsAdminDir() {
    return targetTnsAdminDir;
  }

  @Override
  public String getTargetLdapAdminDir() {
    return targetLdapAdminDir;
  }

  @Override
  public boolean isTargetOHReadOnly() {
    return targetOHReadOnly;
  }

  @Override
  public boolean isTargetBaseConfigShared() {
    return targetBaseConfigShared;
  }

  /**
   * The user actions are defined per mode: the create_home mode runs the actions given for the
   * creation of the home, the other modes the ones given for the deployment.
   */
  private UserAction getAction(Map<DeployMode, UserAction> actionMap) {
    // When no settings are defined yet, the mode is read as DEPLOY.
    DeployMode deployMode = Settings.isSettingsDefined() ? Settings.getInstance().getDepMode() : null;
    // Every mode other than CREATE_HOME is folded into DEPLOY, so the maps need only those two
    // keys.
    DeployMode mode = deployMode == DeployMode.CREATE_HOME ? DeployMode.CREATE_HOME : DeployMode.DEPLOY;
    UserAction action = actionMap.get(mode);
    // With CREATE_HOME and no action for it, the DEPLOY action is used. The result is null when
    // neither key has an action.
    return action != null ? action : actionMap.get(DeployMode.DEPLOY);
  }

  @Override
  public UserAction getBeforeAction() {
    return getAction(beforeAction);
  }

  @Override
  public UserAction getAfterAction() {
    return getAction(afterAction);
  }

  @Override
  public UserAction getRevertBeforeAction() {
    return getAction(revertBeforeAction);
  }

  @Override
  public UserAction getRevertAfterAction() {
    return getAction(revertAfterAction);
  }

  @Override
  public boolean isClassicPreupgrade() {
    return false;
  }

  @Override
  public List<String> getIgnoreErrorsAry() {
    return Collections.emptyList();
  }

  @Override
  public List<ClonedDB> getClonedDBs() {
    return Collections.emptyList();
  }

  @Override
  public Map<Container, ClonedDB> getCloneOptions() {
    return Collections.emptyMap();
  }

  @Override
  public boolean isTargetRemote() {
    return false;
  }

  @Override
  public String getRmanCatalogConnectString() {
    return rmanCatalogConnectString;
  }

  @Override
  public String getEmcliPath() {
    return emcliPath;
  }

  @Override
  public String getEmTargetName() {
    return emTargetName;
  }

  @Override
  public String getEmBlackoutSuffix() {
    return emBlackoutSuffix;
  }

  @Override
  public Optional<String> getPrefix() {
    // "N/A" in any case, like null, means no prefix.
    if (prefix == null || prefix.equalsIgnoreCase("N/A")) {
      return Optional.empty();
    }
    return Optional.of(prefix);
  }

  @Override
  public boolean isSkipTdeKeyImport() {
    return false;
  }

  @Override
  public boolean isWinHomeVirtualAccount() {
    return installAccount == InstallAccount.VIRTUAL;
  }

  @Override
  public List<String> getRacHostNames() {
    // With no cluster information the list is empty. Otherwise there is one entry per instance in
    // node order, duplicates kept and null host names included.
    if (sourceCluster == null) {
      return Collections.emptyList();
    }
    return sourceCluster.getNodes().stream().map(Instance::getHostName).collect(Collectors.toList());
  }

  @Override
  public boolean isActiveDataGuard() {
    return false;
  }

  @Override
  public Optional<String> getCreateListener() {
    return Utilities.getNotDefinedOptional(createListener);
  }

  @Override
  public boolean isDownload() {
    return download;
  }

  @Override
  public String getParallelStatsDegree() {
    // Null becomes "N/A"; any other value becomes its decimal text, e.g. 4 gives "4".
    return parallelStatsDegree == null ? "N/A" : String.valueOf(parallelStatsDegree);
  }

  @Override
  public RacRollingOptions getRacRollingOption() {
    return racRollingOption;
  }

  @Override
  public Optional<String> getDrainTimeOut() {
    return Utilities.getNotDefinedOptional(drainTimeOut);
  }

  @Override
  public boolean isTerminateBlockingSessions() {
    return terminateBlockingSessions;
  }

  public Path getFolder() {
    return Paths.get(folder);
  }

  public Map<PatchApply, List<Integer>> getPatchApplyMap() {
    return patchApplyMap;
  }

  /**
   * @return the kinds of patches to apply, in the order of the configuration file
   */
  public Set<PatchApply> getPatchApplySet() {
    // A live view of the map's keys: removals through the remove methods show in it, and removing
    // a key from this set also removes it from the map.
    return patchApplyMap.keySet();
  }

  /**
   * Drops a kind of patch from the ones to apply, e.g. when it turns out not to be available.
   *
   * @param patchApply the kind of patch not to apply
   */
  public void removeFromPatchApplyList(PatchApply patchApply) {
    // Does nothing if the kind is absent. Removing BASE_IMAGE also changes isUseBaseImage to
    // false.
    patchApplyMap.remove(patchApply);
  }

  /**
   * Drops the given patch numbers from the patches to apply; when no patch number is left, no
   * patch is applied by number.
   *
   * @param bugNumbers the patch numbers not to apply
   */
  public void removePatchApplyBugNumbers(Set<Integer> bugNumbers) {
    // For example, PATCH_NUMBER [1, 2, 3] with {2} removed leaves [1, 3]. Removing {1, 2, 3} drops
    // the PATCH_NUMBER key itself, so it no longer appears in getPatchApplySet. If PATCH_NUMBER is
    // absent, the result is empty and the remove is a no-op.
    List<Integer> remaining = getPatchApplyBugNumbers().stream()
            .filter(bug -> !bugNumbers.contains(bug))
            .collect(Collectors.toCollection(ArrayList::new));
    if (remaining.isEmpty()) {
      patchApplyMap.remove(PatchApply.PATCH_NUMBER);
    } else {
      patchApplyMap.put(PatchApply.PATCH_NUMBER, remaining);
    }
  }

  public Optional<String> getRUVersion() {
    return PatchUtilities.extractDotVersionString(patchApplyMap, PatchApply.RU);
  }

  public Optional<String> getOJVMVersion() {
    return PatchUtilities.extractDotVersionString(patchApplyMap, PatchApply.OJVM);
  }

  public Optional<String> getOCWVersion() {
    return PatchUtilities.extractDotVersionString(patchApplyMap, PatchApply.OCW);
  }

  public List<Integer> getPatchApplyBugNumbers() {
    // Returns an immutable empty list when no patch numbers are set.
    return patchApplyMap.getOrDefault(PatchApply.PATCH_NUMBER, Collections.emptyList());
  }

  public List<Integer> getIgnoredConflicts() {
    return ignoredConflicts;
  }

  public DbAvailability getDbAvailability() {
    return dbAvailability;
  }

  public PatchMethod getPatchMethod() {
    return patchMethod;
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

  public IgnoreOpatchConflict getCreateHomeConflictResolutionType() {
    return createHomeConflictResolutionType;
  }

  public AruPlatformDetails getAruPlatformDetails() {
    return aruPlatformDetails;
  }

  public AruPlatform getAruPlatform() {
    // Requires the platform details to be set, since it calls into them directly.
    return aruPlatformDetails.getAruPlatform();
  }

  public String getProxyServer() {
    return proxyServer;
  }

  public String getSshServer() {
    return sshServer;
  }

  public Optional<String> getOPatchVersion() {
    // Only null is empty here; a present string is returned as it is.
    return Optional.ofNullable(oPatchVersion);
  }

  public String getInvLocation() {
    return invLocation;
  }

  public String getInvGroup() {
    return invGroup;
  }

  public boolean isIgnorePreReqFailure() {
    return ignorePreReqFailure;
  }

  public OracleHomeBinaryOptions getSourceBinaryOptions() {
    return sourceBinaryOptions;
  }

  public String getGridHome() {
    return gridHome;
  }

  public InstallSettings getTargetHomeSettings() {
    return targetHomeSettings;
  }

  public String getTargetHomeName() {
    return targetHomeName;
  }

  public Map<BinaryOption, Boolean> getTargetBinaryOptions() {
    return targetBinaryOptions;
  }

  public Map<InstallGroup, String> getTargetOsGroups() {
    return targetOsGroups;
  }

  public DbEdition getTargetEdition() {
    // When no target edition was set, the database's own edition is used.
    return targetEdition != null ? targetEdition : dbEdition;
  }

  public String getClusterNodes() {
    return clusterNodes;
  }

  public List<String> getClusterNodeList() {
    if (clusterNodes == null || clusterNodes.equals("N/A")) {
      return Collections.emptyList();
    }
    // Splits on commas, trims, and drops empty parts; for example " n1, ,n2" gives ["n1", "n2"].
    return java.util.Arrays.stream(clusterNodes.split(",")).map(String::trim).filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
  }

  public String getLocalNode() {
    return localNode;
  }

  /**
   * @return the nodes of the cluster but the one this process runs on
   */
  public List<String> getRemoteNodes() {
    // Nodes are compared with localNode ignoring case. If localNode is null, no node equals it and
    // the whole cluster list is returned.
    return getClusterNodeList().stream()
            .filter(node -> !node.equalsIgnoreCase(localNode))
            .collect(Collectors.toList());
  }

  public InstallAccount getInstallAccount() {
    return installAccount;
  }

  public String getInstallAccountUser() {
    return installAccountUser;
  }

  public boolean isIncludeCreateTargetHome() {
    return includeCreateTargetHome;
  }

  public boolean isPatchJSON() {
    return patchJSON;
  }

  public boolean isConfigProcessing() {
    return configProcessing;
  }

  public boolean isQueryDB() {
    return queryDB;
  }

  public boolean isCreateHomeRuApply() {
    return createHomeRuApply;
  }

  public boolean isRecommended() {
    return isRecommended;
  }

  public Map<String, String> getDatapatchOptionsMap() {
    return datapatchOptionsMap;
  }

  /**
   * @return the ORA_LP_ENABLE value to set for the target home, N/A when none
   */
  public String getOraLpEnable() {
    return oraLpEnable;
  }

  /**
   * @return true when the source database runs on a cluster
   */
  public boolean isSourceDbRac() {
    return sourceDbRac;
  }

  /**
   * @return true when the target home is installed on the nodes of a cluster
   */
  public boolean isTargetDbRac() {
    return targetDbRac;
  }

  /**
   * @return true when the target home is installed from an installation image (out-of-place
   * patching), false when it is a clone of the source home (gold image made from it)
   */
  public boolean isUseBaseImage() {
    // True exactly when BASE_IMAGE is still among the kinds to apply, so it follows later removals
    // from patchApplyMap.
    return patchApplyMap.containsKey(PatchApply.BASE_IMAGE);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PatchConfig)) return false;
    PatchConfig that = (PatchConfig) o;
    // Only prefix and SID count, so two entries that differ in every other setting are equal;
    // hashCode uses the same two fields so the two stay consistent.
    return Objects.equals(prefix, that.prefix) && Objects.equals(sid, that.sid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(prefix, sid);
  }

  @Override
  public String toString() {
    // For example, prefix "db1" and SID "orcl" give "db1 [orcl]".
    return String.format("%s [%s]", prefix, sid);
  }
}
