/*
 * Holds the settings of one upgrade or patching job and answers the questions other steps ask
 * about that job. The constructor copies every value once from an UpgradeConfigBuilder. After
 * that, only isCdb, the ignore-errors list and the directory-path map can change. Container
 * lookups and PDB name lists go through getPdbNameFunction, which returns the source name, the
 * target name or the SID depending on where the given stage falls against the work option's
 * transition stage. As a result, one container can be found under different names at different
 * stages. Directory paths must be registered with addPath before path or getPath can read them,
 * and each name can be registered only once until clearPathMap empties the map.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.ParamModifier;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.security.keystore.UpgradeTdeUtils;
import oracle.upgrade.commons.dbinspector.checks.post_recompile;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * Model class for the upgrade operation.<br>
 */

public final class UpgradeConfig implements CommonConfig, ParamModifier, Serializable {

    /**
     * Shared message lookup; path and addPath use it to build their exception texts.
     */
    private static final Language lang = Language.getInstance();
    private final String dbName;
    private final List<Container> pdbList;
    /**
     * Not final because setCDBAfterPdbCreation and setNonCDBDuringRestore flip it.
     * isContainerRoot, getContainerList, isEnableLocalUndo, isReplay and isContainerPDB all read
     * its current value.
     */
    private boolean isCdb;
    private final String startTime;
    private final String sourceHome;
    private final String targetHome;
    private final String sourceBase;
    private final String targetBase;
    private final String checkListFile;
    private final String sourceTnsAdminDir;
    private final String targetTnsAdminDir;
    private final String sourceLdapAdminDir;
    private final String targetLdapAdminDir;
    private final String sid;
    private final String prefix;
    private final String logDir;
    private final String upgradeNode;
    private final String globalDelDuringUpgradePFile;
    private final String globalAddDuringUpgradePFile;
    private final String localDelDuringUpgradePFile;
    private final String localAddDuringUpgradePFile;
    private final String globalDelAfterUpgradePFile;
    private final boolean globalUpgradeXML;
    private final String globalAddAfterUpgradePFile;
    private final String localDelAfterUpgradePFile;
    private final String localAddAfterUpgradePFile;
    private final String dbVersion;
    private final String compatible;
    private final String traceDir;
    /**
     * Keyed by a check's fully qualified class name. isRunCheck treats a missing key as true, so
     * only an entry set to false turns a check off.
     */
    private final Map<String,Boolean> runCheckMap;
    private final boolean runRu;
    private final String targetVersion;
    private final String instanceName;
    private final String customEnv;
    private final UserAction beforeAction;
    private final UserAction afterAction;
    private final UserAction revertAfterAction;
    private final UserAction revertBeforeAction;
    /**
     * Directory name to path string. The constructor leaves it empty; it is filled only through
     * addPath and emptied by clearPathMap.
     */
    private final Map<String, String> paths = new HashMap<>();
    private final boolean removeUnderscoreParameters;
    private final boolean restoration;
    private final boolean isPatchingInUpgradeMode;
    /**
     * Kept as text: "NO" in any case means off, and any other value is the version that
     * getRaiseCompatibleVersion hands back.
     */
    private final String raiseCompatible;
    private final DbEdition dbEdition;
    private final String targetCdb;
    private final boolean dropGRPAfterUpgrade;
    private final boolean isTargetOHReadOnly;
    private final boolean isSourceOHReadOnly;
    private final String targetOrabaseHome;
    private final String targetOracleBaseConfig;
    private final String sourceOrabaseHome;
    private final String sourceOracleBaseConfig;
    private final Map<CatctlValidArgs, String> catctlOptionsMap;
    private final Multimap<String, PatchRecord> patches;
    /**
     * Per-container PDB settings, including the target name used once a PDB has been transformed;
     * the constructor stores a read-only view.
     */
    private final Map<Container,PDBOptions> pdbOptions;
    private final Map<Container, ClonedDB> cloneOptions;
    private final boolean includeCDBRoot;
    private final WorkOption option;
    private final boolean enableLocalUndo;
    private final boolean isReplay;
    private final RACPojo sourceCluster;
    private final RACPojo targetCluster;
    private final boolean isClassicPreupgrade;
    private final boolean deferStandbyLogShipping;
    private final boolean isSourceDataGuard;
    private final List<String> stopRedoApply;
    private final boolean isActiveDataGuard;
    private final boolean isBrokerEnabled;
    private final List<String> standbyDbList;
    private final NetworkFileOption networkFileOption;
    private final Map<TuneSetting, String> tuneSetting;
    private final boolean sourceBasedConfigShared;
    private final boolean targetBaseConfigShared;
    private final boolean dropWinSrcSvc;
    private final boolean isTargetRemote;
    private final boolean targetOnDG;
    private final DbCpu cpuCount;
    private final String winCredential;
    private final boolean isDeleteWinCredentialFile;
    private final DatabaseRole dbRole;
    private final Set<String> standbyPdbSet;
    private final boolean removeRac;
    private final String ignoreErrors;
    /**
     * Not final so that setResumeIgnoreErrors can swap in a new list; ignoreErrors keeps the text
     * the builder gave.
     */
    private List<String> ignoreErrorsAry;
    private final HcheckOption hcheckOption;
    private final boolean exportRmanBackup;
    private final String createListener;
    private final String rmanCatalogConnectString;
    private final String emcliPath;
    private final String emTargetName;
    private final String emBlackoutSuffix;
    private final boolean skipTdeKeyImport;
    private final boolean winHomeVirtualAccount;
    private final String dbLink4TargetCDBROOT;
    private final boolean createOracleHome;
    private final String folder;
    private final String patch;
    private final boolean download;
    private final String targetEdition;
    private final String parallelStatsDegree;
    private final String drainTimeOut;
    private final RacRollingOptions racRolling;
    private final boolean terminateBlockingSessions;

    /**
     * Package-private, so instances come only through the builder. pdbOptions, cloneOptions and
     * tuneSetting are wrapped with Collections.unmodifiableMap, which gives read-only views that
     * callers cannot change through this object. The other lists and maps are stored as the
     * builder returns them.
     */
    UpgradeConfig(UpgradeConfigBuilder builder) {
        this.sourceBasedConfigShared = builder.isSourceBasedConfigShared();
        this.cpuCount = builder.getCpuCount();
        this.targetBaseConfigShared = builder.isTargetBaseConfigShared();
        this.isTargetRemote = builder.isTargetRemote();
        this.dbLink4TargetCDBROOT = builder.getDBLink4TargetCDBROOT();
        this.dbName = builder.getDbName();
        this.pdbList = builder.getPdbList();
        this.patches = builder.getPatches();
        this.isCdb = builder.isCdb();
        this.startTime = builder.getStartTime();
        this.sourceHome = builder.getSourceHome();
        this.targetHome = builder.getTargetHome();
        this.sourceBase = builder.getSourceBase();
        this.targetBase = builder.getTargetBase();
        this.checkListFile = builder.getCheckListFile();
        this.sourceTnsAdminDir = builder.getSourceTnsAdminDir();
        this.targetTnsAdminDir = builder.getTargetTnsAdminDir();
        this.sourceLdapAdminDir = builder.getSourceLdapAdminDir();
        this.targetLdapAdminDir = builder.getTargetLdapAdminDir();
        this.sid = builder.getSid();
        this.prefix = builder.getPrefix();
        this.logDir = builder.getLogDir();
        this.upgradeNode = builder.getUpgradeNode();
        this.globalDelDuringUpgradePFile = builder.getGlobalDelDuringUpgradePFile();
        this.globalAddDuringUpgradePFile = builder.getGlobalAddDuringUpgradePFile();
        this.localDelDuringUpgradePFile = builder.getLocalDelDuringUpgradePFile();
        this.localAddDuringUpgradePFile = builder.getLocalAddDuringUpgradePFile();
        this.globalDelAfterUpgradePFile = builder.getGlobalDelAfterUpgradePFile();
        this.globalAddAfterUpgradePFile = builder.getGlobalAddAfterUpgradePFile();
        this.localDelAfterUpgradePFile = builder.getLocalDelAfterUpgradePFile();
        this.localAddAfterUpgradePFile = builder.getLocalAddAfterUpgradePFile();
        this.dbVersion = builder.getDbVersion();
        this.compatible = builder.getCompatible();
        this.traceDir = builder.getTraceDir();
        this.runRu = builder.isRunRu();
        this.targetVersion = builder.getTargetVersion();
        this.instanceName = builder.getInstanceName();
        this.globalUpgradeXML = builder.isGlobalUpgradeXML();
        this.beforeAction=builder.getBeforeAction();
        this.afterAction=builder.getAfterAction();
        this.revertAfterAction = builder.getRevertAfterAction();
        this.revertBeforeAction =  builder.getRevertBeforeAction();
        this.customEnv = builder.getCustomEnv();
        this.removeUnderscoreParameters=builder.isRemoveUnderscoreParameters();
        this.restoration=builder.isRestoration();
        this.isPatchingInUpgradeMode =builder.isPatchingInUpgradeMode();
        this.raiseCompatible = builder.isRaiseCompatible();
        this.dbEdition = builder.getDbEdition();
        this.targetCdb = builder.getTargetCdb();
        this.dropGRPAfterUpgrade = builder.isDropGRPAfterUpgrade();
        this.isTargetOHReadOnly = builder.isTargetOHReadOnly();
        this.targetOrabaseHome = builder.targetOHReadOnly();
        this.isSourceOHReadOnly = builder.isSourceOHReadOnly();
        this.sourceOrabaseHome = builder.sourceOHReadOnly();
        this.targetOracleBaseConfig = builder.targetOracleBaseConfig();
        this.sourceOracleBaseConfig = builder.sourceOracleBaseConfig();
        this.catctlOptionsMap = builder.catctlOptions();
        this.isReplay = builder.isReplay();
        this.pdbOptions = Collections.unmodifiableMap(builder.getPdbOptions());
        this.cloneOptions = Collections.unmodifiableMap(builder.getCloneOptionMap());
        this.includeCDBRoot = builder.isIncludeCDBRoot();
        this.option = builder.getDeployOption();
        this.enableLocalUndo = builder.isEnableLocalUndo();
        this.sourceCluster = builder.getSourceCluster();
        this.targetCluster = builder.getTargetCluster();
        this.isClassicPreupgrade = builder.isClassicPreupgrade();
        this.deferStandbyLogShipping = builder.isDeferStandbyLogShipping();
        this.isSourceDataGuard = builder.isSourceDataGuard();
        this.stopRedoApply = builder.getStopRedoApplyList();
        this.isBrokerEnabled = builder.isBrokerEnabled();
        this.isActiveDataGuard = builder.isActiveDataGuard();
        this.standbyDbList = builder.getStandbyDBList();
        this.networkFileOption = builder.getNetworkFileOption();
        this.tuneSetting = Collections.unmodifiableMap(builder.getTuneSetting());
        this.dropWinSrcSvc = builder.isDropWinSrvSvc();
        this.targetOnDG = builder.isTargetOnDG();
        // dbRole and runCheckMap are read straight from builder fields rather than through
        // getters.
        this.dbRole = builder.dbRole;
        this.winCredential = builder.getWinCredential();
        this.isDeleteWinCredentialFile = builder.isDeleteWinCredentialFile();
        this.standbyPdbSet = builder.getStandbyPdbSet();
        this.removeRac = builder.isRemoveRac();
        this.runCheckMap = builder.runCheckMap;
        this.ignoreErrorsAry = builder.getIgnoreErrorsAry();
        this.ignoreErrors = builder.getIgnoreErrors();
        this.hcheckOption = builder.getHcheckOption();
        this.exportRmanBackup = builder.isExportRmanBackup();
        this.createListener = builder.getCreateListener();
        this.rmanCatalogConnectString = builder.getRmanCatalogConnectString();
        this.emcliPath = builder.getEmcliPath();
        this.emTargetName = builder.getEmTargetName();
        this.emBlackoutSuffix = builder.getEmBlackoutSuffix();
        this.skipTdeKeyImport = builder.isSkipTdeKeyImport();
        this.createOracleHome = builder.isCreateOracleHome();
        this.patch = builder.getPatch();
        this.folder = builder.getFolder();
        this.download = builder.isDownload();
        this.targetEdition = builder.getTargetEdition();
        this.winHomeVirtualAccount = builder.isWinHomeVirtAccount();
        this.parallelStatsDegree = builder.getParallelStatsDegree();
        this.drainTimeOut = builder.getDrainTimeout();
        this.racRolling = builder.getRacRolling();
        this.terminateBlockingSessions = builder.isTerminateBlockingSessions();
    }


    @Override
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * The unique name is reported as the same value as the database name.
     */
    @Override
    public String getDbUniqueName() {
        return getDbName();
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    @Override
    public String getSourceHome() {
        return sourceHome;
    }

    @Override
    public boolean isGlobalUpgradeXML() {
        return globalUpgradeXML;
    }

    @Override
    public String getTargetHome() {
        return targetHome;
    }

    @Override
    public String getSourceBase() {
        return sourceBase;
    }

    @Override
    public String getTargetBase() {
        return targetBase;
    }

    /**
     * The interface's getSid and the class's getSID both return the same sid field.
     */
    @Override
    public String getSid() { return getSID();}

    public String getSID() {
        return sid;
    }

    @Override
    public String getLogDir() {
        return logDir;
    }

    @Override
    public String getSourceTnsAdminDir() {
        return sourceTnsAdminDir;
    }

    @Override
    public String getTargetTnsAdminDir() {
        return targetTnsAdminDir;
    }

    @Override
    public String getSourceLdapAdminDir() {
        return sourceLdapAdminDir;
    }

    @Override
    public String getTargetLdapAdminDir() {
        return targetLdapAdminDir;
    }

    public String getUpgradeNode() {
        return upgradeNode;
    }

    /**
     * The interface's node is the configured upgrade node.
     */
    @Override
    public String getNode() { return getUpgradeNode();}

    public Map<CatctlValidArgs, String> catctlOptionsMap() {
        return catctlOptionsMap;
    }

    @Override
    public String getGlobalDelDuringUpgradePFile() {
        return globalDelDuringUpgradePFile;
    }

    @Override
    public String getGlobalAddDuringUpgradePFile() {
        return globalAddDuringUpgradePFile;
    }

    @Override
    public String getLocalDelDuringUpgradePFile() {
        return localDelDuringUpgradePFile;
    }

    @Override
    public String getLocalAddDuringUpgradePFile() {
        return localAddDuringUpgradePFile;
    }

    @Override
    public String getGlobalDelAfterUpgradePFile() {
        return globalDelAfterUpgradePFile;
    }

    @Override
    public String getGlobalAddAfterUpgradePFile() {
        return globalAddAfterUpgradePFile;
    }

    @Override
    public String getLocalDelAfterUpgradePFile() {
        return localDelAfterUpgradePFile;
    }

    @Override
    public String getLocalAddAfterUpgradePFile() {
        return localAddAfterUpgradePFile;
    }

    @Override
    public boolean isCdb() {
        return isCdb;
    }

    @Override
    public List<String> getIgnoreErrorsAry() {
        return ignoreErrorsAry;
    }

    public String getIgnoreErrors() {
        return ignoreErrors;
    }

    /**
     * A null option becomes an empty Optional, so callers never see null here.
     */
    @Override
    public Optional<HcheckOption> getHcheckOption() {
        return Optional.ofNullable(hcheckOption);
    }

    /**
     * Stage-aware names only; the includeAll variant is not used here.
     */
    public List<String> getPdbNamesList(Stage stage) {
        return getPdbNamesList(stage, false);
    }

    /**
     * Converts the generic enum to a Stage with UpgradeUtilities, then uses the Stage overload.
     */
    @Override
    public List<String> getPdbNamesList(Enum<?> stage) {
        return getPdbNamesList(UpgradeUtilities.getStageFromEnum(stage));
    }

    /**
     * With includeAll, the stage is ignored and the result is every container's source name
     * followed by every PDB option's target name, with duplicates dropped in first-seen order. For
     * example, PDB1 with target PDB2 gives [PDB1, PDB2], while target PDB1 gives [PDB1]. Without
     * includeAll, each container yields exactly one name through the stage name function, so
     * duplicates stay and the size equals getPdbList().
     */
    public List<String> getPdbNamesList(Stage stage, boolean includeAll) {
        if (includeAll) {
            List<String> nameList = new ArrayList<>();
            getPdbList().forEach(container -> nameList.add(container.getName()));
            getPdbOptionMap().values().forEach(pdbOption -> nameList.add(pdbOption.getTargetName()));
            return nameList.stream().distinct().collect(Collectors.toList());
        }
        return getPdbList().stream().
                map(getPdbNameFunction(stage)).
                collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The returned function reads the work option and the PDB options each time it is applied, so
     * it reflects the configuration at call time rather than at creation.
     */
    public Function<Container, String> getPdbNameFunction(Stage stage) {
        return container -> {
            // once the PDB has been transformed its original source name may
            // no longer exist, so container.getName() does not work and the
            // target name has to be used instead.
            if (pdbAlreadyTransformed(container, stage)) {
                // Throws NoSuchElementException if the transformed container has no PDBOptions
                // entry.
                return getPdbOptions(container).getTargetName();
            }
            // For a non-CDB conversion every container resolves to the SID; otherwise the
            // container's own source name is used.
            return option.isNonCDBConverison() ? getSID() : container.getName();
        };
    }

    @Override
    public Function<Container, String> getPdbNameFunction(Enum<?> stage) {
        return getPdbNameFunction(UpgradeUtilities.getStageFromEnum(stage));
    }

    // ie - has the PDB already been transformed at the given stage, compared
    // with the transition stage of the work option.
    private boolean pdbAlreadyTransformed(Container container, Stage stage) {
        // Without a transition stage, nothing is ever treated as transformed, so names stay on the
        // source side.
        Optional<Stage> transitionStageO = getWorkOption().getTransitionStage();
        if (!transitionStageO.isPresent()) {
            return false;
        }
        // JobDefinitions decides whether the asked stage comes before, after or at the same point
        // as the transition stage for this config.
        StageOrder stageOrder = JobDefinitions.getInstance().getStageOrder(this, stage, transitionStageO.get());

        // BEFORE means the source name is still valid and AFTER means the target name applies. Any
        // StageOrder constant not listed here raises IllegalArgumentException.
        switch (stageOrder) {
            case BEFORE:
                return false;
            case AFTER:
                return true;
            case SAME:
            case UNDEFINED:
                // the order alone does not decide it, so check whether the
                // container is plugged in.
                return container.isPluggedIn();
            default:
                throw new IllegalArgumentException(stageOrder.name());
        }
    }

    @Override
    public boolean isContainerRoot(String conName) {
        // Case-insensitive, and false for a null name or whenever the config is not currently a
        // CDB.
        return isCdb && conName != null && conName.equalsIgnoreCase("CDB$ROOT");
    }

    public boolean isContainerPDB(String conName, Stage stage) {
        // conName must not be null. It is upper-cased and then matched by exact equality, so a
        // list name in lower or mixed case never matches.
        return isCdb && getPdbNamesList(stage).contains(conName.toUpperCase());
    }

    @Override
    public String toString() {
        // Fields are sorted by name so the output order stays stable between runs.
        Comparator<Field> fieldComparator = Comparator.comparing(Field::getName);

        // getDeclaredFields includes the static lang field, so it is printed as well.
        Field[] fields = this.getClass().getDeclaredFields();
        Arrays.sort(fields, fieldComparator);

        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            // Reflection from the declaring class itself can read its private fields; a field
            // whose read throws is simply left out of the text.
            try {
                Object o =  f.get(this);
                String strValue = o != null ? o.toString() : "null";
                sb.append(f.getName())
                        .append(": [")
                        .append(strValue)
                        .append("] ")
                        .append(System.lineSeparator());
            } catch (IllegalArgumentException | IllegalAccessException e) {

            }
        }
        // trim removes the final line separator so the text does not end in a blank line.
        return sb.toString().trim();

    }

    @Override
    public String getSourceVersion() {
        // The source version is the dbVersion the builder supplied.
        return dbVersion;
    }

    @Override
    public String getSourceCompatible() {
        return getCompatible();
    }

    public String getCompatible() {
        return compatible;
    }

    @Override
    public String getTraceDir() {
        return traceDir;
    }

    /**
     * Goes through path(Directory), which looks the directory up by its enum name.
     */
    @Override
    public Path getPath(Directory dir) {
        return path(dir);
    }

    public Path path(Directory dir) {
        // Uses the constant's name() as the key, so it finds only entries stored under that exact
        // spelling.
        return Paths.get(path(dir.name()));
    }

    public String path(String pathName) {
        // Lookup is exact-case; an unregistered name raises IllegalArgumentException with the
        // UNKNOWN_DIRECTORY message.
        if (paths.containsKey(pathName)) {
            return paths.get(pathName);
        }
        throw new IllegalArgumentException(lang.txt("UNKNOWN_DIRECTORY", pathName));
    }

    @Override
    public void addPath(Directory pathName, Path pathValue) {
        // Stores under the enum's name() and the path's string form, the same key that
        // path(Directory) later reads.
        addPath(pathName.name(), pathValue.toString());
    }

    public void addPath(String pathName, String pathValue) {

        // A repeated name is rejected with DUPLICATE_DIRECTORY_KEY rather than overwritten, so
        // each directory is set once until clearPathMap runs.
        if (paths.containsKey(pathName)) {
            throw new IllegalArgumentException(lang.txt("DUPLICATE_DIRECTORY_KEY", pathName));
        }
        paths.put(pathName, pathValue);
    }

    @Override
    public Map<Directory, String> getPathMap() {
        // A new map is built on each call, so changing it does not affect paths.
        Map<Directory,String> dirPaths = new HashMap<>();
        Directory[] directories = UpgradeDirectory.values();

        for (Map.Entry<String, String> e : paths.entrySet()) {
            // Each stored key is matched to an UpgradeDirectory constant ignoring case. A key with
            // no such constant, possible through the String addPath, raises IllegalStateException.
            Directory dir = Arrays.stream(directories)
                    .filter(d -> d.name().equalsIgnoreCase(e.getKey()))
                    .findAny().orElseThrow(IllegalStateException::new);

            dirPaths.put(dir, e.getValue());
        }
        return dirPaths;
    }

    @Override
    public void clearPathMap() {
        // Emptying the map is the only way to register a name again after addPath.
        paths.clear();
    }

    @Override
    public boolean isClassicPreupgrade() {
        return isClassicPreupgrade;
    }

    @Override
    public String getCheckListFile() {
        return checkListFile;
    }

    public boolean isRunUtlrp() {
        // Whether utlrp runs depends only on the runCheckMap entry for the post_recompile check,
        // and it defaults to running.
        return isRunCheck(post_recompile.class);
    }

    public boolean isRunRu() {
        return runRu;
    }

    @Override
    public String getTargetVersion() {
        return targetVersion;
    }

    @Override
    public UserAction getBeforeAction() {
        return beforeAction;
    }

    @Override
    public UserAction getAfterAction() {
        return afterAction;
    }

    @Override
    public UserAction getRevertAfterAction() {
        return revertAfterAction;
    }

    @Override
    public UserAction getRevertBeforeAction() {
        return revertBeforeAction;
    }

    @Override
    public String getCustomEnv() {
        return customEnv;
    }

    @Override
    public boolean isRemoveUnderscoreParameters() {
        return removeUnderscoreParameters;
    }

    @Override
    public boolean isRestoration() {
        return restoration;
    }

    public boolean isPatchingInUpgradeMode() {
        return isPatchingInUpgradeMode;
    }

    @Override
    public boolean isPatchingInNormalMode() {
        // Normal-mode patching means a patch run that is not using upgrade mode.
        return  isRunRu() && !isPatchingInUpgradeMode();
    }

    @Override
    public boolean isPatch() {
        // Any run with runRu set counts as a patch, in either mode.
        return  isRunRu();
    }

    public boolean isPatchingInNormalModeWithRac() {
        // Also requires the source cluster's CRS-upgrade flag, so getRACInfo() must be non-null
        // whenever the first condition holds.
        return  isPatchingInNormalMode() && getRACInfo().isCrsUpgrade();
    }

    public boolean isRaiseCompatible() {
        // Only "NO", in any case, turns raising off. For example, "19.0.0" or "yes" both return
        // true.
        return !raiseCompatible.equalsIgnoreCase("NO");
    }

    public String getRaiseCompatibleVersion() {
        return raiseCompatible;
    }

    @Override
    public DbEdition getDbEdition() {
        return dbEdition;
    }

    @Override
    public String getTargetCdb() {
        return targetCdb;
    }

    @Override
    public String getParallelStatsDegree() { return parallelStatsDegree; }

    @Override
    public Optional<String> getOptionalTargetCdb() {
        // A null value and "N/A" in any case both mean that no target CDB is set.
        if (targetCdb == null || targetCdb.equalsIgnoreCase("N/A")) {
            return Optional.empty();
        }
        return Optional.of(targetCdb);
    }

    public boolean isDropGRPAfterUpgrade() {
        return dropGRPAfterUpgrade;
    }

    @Override
    public boolean isDropGrp() {
        return isDropGRPAfterUpgrade();
    }

    /**
     * Does nothing if the config is already a CDB. Otherwise it marks it as one, so later
     * container lookups include CDB logic, and logs the new flag and the target names of all PDB
     * options.
     */
    public void setCDBAfterPdbCreation(UpgLogger logger) {
        if (isCdb) {
            return;
        }

        Language lang = Language.getInstance();
        isCdb = true;

        logger.info(lang.entxt("CREATE_PDB_UC_SET_CDB", isCdb));
        logger.info(lang.entxt("CREATE_PDB_UC_PDB_LIST", getPdbOptionMap().values().stream().map(PDBOptions::getTargetName).collect(Collectors.toList())));
    }

    /**
     * The reverse of setCDBAfterPdbCreation: it does nothing if the config is already a non-CDB,
     * and otherwise clears the flag and logs it.
     */
    public void setNonCDBDuringRestore(UpgLogger logger) {
        if (!isCdb) {
            return;
        }

        Language lang = Language.getInstance();
        isCdb = false;

        logger.info(lang.entxt("CREATE_PDB_UC_SET_CDB", isCdb));
    }

    //reset ignoreErrors during resume
    public void setResumeIgnoreErrors(String ignoreErrors) {
        // A new mutable list replaces the old one. Entries are split on commas without trimming,
        // so "E1, E2" gives "E1" and " E2", and an empty string gives one empty entry.
        ignoreErrorsAry = new ArrayList<>();
        ignoreErrorsAry.addAll(Arrays.asList(ignoreErrors.split(",")));
    }

    @Override
    public List<Container> getPdbList() {
        return pdbList;
    }

    @Override
    public List<Container> getContainerList() {
        // A fresh list on each call. For a CDB it starts with CDB$ROOT only when includeCDBRoot is
        // set. For a non-CDB it starts with the in-place container when UpgradeTdeUtils finds one.
        // The PDBs then follow in pdbList order.
        List<Container> containers = new ArrayList<>();
        if (isCdb) {
            if (isIncludeCDBRoot()) {
                containers.add(Constants.CDBROOT_CONTAINER);
            }
        } else {
            // a non-cdb may still have an in-place container to be treated
            // like a CDB container
            UpgradeTdeUtils.getNoncdbInPlaceContainer(this).ifPresent(containers::add);
        }

        containers.addAll(getPdbList());
        return containers;
    }

    @Override
    public Optional<Container> getContainer(String conName) {
        // Names resolve as at the job's current stage, so a transformed PDB is found by its target
        // name.
        return getContainer(conName, UpgradeUtilities.getJobStage(this));
    }

    @Override
    public Optional<Container> getInitialContainer(String conName) {
        // Names resolve as at the SETUP stage, whatever stage the job has reached.
        return getContainer(conName, Stage.SETUP);
    }

    public Optional<Container> getContainer(String conName, Stage stage) {
        if (conName == null) {
            return Optional.empty();
        }

        // Exact-case match that returns the root container even when isCdb is false, unlike the
        // case-insensitive isContainerRoot.
        if (conName.equals("CDB$ROOT")) {
            return Optional.of(Constants.CDBROOT_CONTAINER);
        }
        // A name equal to the SID first tries the non-CDB in-place container; if there is none,
        // the search falls through to the PDB list.
        if (conName.equals(sid)) {
            Optional<Container> noncdbInPlaceContainer = UpgradeTdeUtils.getNoncdbInPlaceContainer(this);
            if(noncdbInPlaceContainer.isPresent()) {
                return noncdbInPlaceContainer;
            }
        }

        // Matches ignoring case on the name that the stage function gives each container, and
        // returns any one match.
        return getPdbList().stream()
                .filter(container -> getPdbNameFunction(stage).apply(container).equalsIgnoreCase(conName)).findAny();
    }

    @Override
    public boolean isTargetOHReadOnly() {
        return isTargetOHReadOnly;
    }

    public String getTargetOHReadOnly() {
        return targetOrabaseHome;
    }

    @Override
    public String getTargetOrabaseHome() {
        return getTargetOHReadOnly();
    }

    @Override
    public boolean isSourceOHReadOnly() {
        return isSourceOHReadOnly;
    }

    @Override
    public String getSourceOrabaseHome() {
        return sourceOrabaseHome;
    }

    @Override
    public String getTargetOracleBaseConfig() { return targetOracleBaseConfig; }

    @Override
    public String getSourceOracleBaseConfig() { return sourceOracleBaseConfig; }

    @Override
    public Multimap<String, PatchRecord> getPatches() {
        return patches;
    }

    public boolean isEnableLocalUndo() {
        // Local undo counts only for a CDB, so flipping isCdb changes this result.
        return isCdb && enableLocalUndo;
    }

    public boolean isReplay() {
        // Replay likewise requires a CDB, while isReplayInConfigFile reports the raw configured
        // flag.
        return isCdb && isReplay;
    }

    public boolean isReplayInConfigFile() {
        return isReplay;
    }

    public boolean isDeferStandbyLogShipping() {
        return deferStandbyLogShipping;
    }

    public boolean isSourceDataGuard() {
        return isSourceDataGuard;
    }

    public String getDBLink4TargetCDBROOT() {
        return dbLink4TargetCDBROOT;
    }
    public List<String> getStopRedoApply() {
        return stopRedoApply;
    }

    @Override
    public boolean isActiveDataGuard() {
        return isActiveDataGuard;
    }

    public boolean isBrokerEnabled() {
        return isBrokerEnabled;
    }

    public List<String> getStandbyDbList() {
        return standbyDbList;
    }

    @Override
    public Optional<String> getSourceService() {
        // On Windows the service name is "OracleService" plus the upper-cased SID, so orcl gives
        // OracleServiceORCL. On other platforms there is no service.
        if (Constants.IS_WINDOWS) {
            return Optional.of("OracleService" + sid.toUpperCase());
        }
        return Optional.empty();
    }

    public Optional<String> getTargetService() {
        // Built in the same way and from the same SID as getSourceService, so on Windows both
        // return the same name.
        if (Constants.IS_WINDOWS) {
            return Optional.of("OracleService" + sid.toUpperCase());
        }
        return Optional.empty();
    }

    public Map<Container, PDBOptions> getPdbOptionMap() {
        return pdbOptions;
    }

    public PDBOptions getPdbOptions(Container conName) {
        // Throws NoSuchElementException carrying the container name when no PDBOptions exist for
        // it.
        return Optional.ofNullable(pdbOptions.get(conName)).orElseThrow(
                () -> new NoSuchElementException(conName.getName()));
    }

    public PDBOptions getPdbOptions(String conName, Stage stage) {
        // The name is first resolved at the given stage; an unknown name throws
        // NoSuchElementException carrying conName.
        return getPdbOptions(getContainer(conName, stage)
                        .orElseThrow(() -> new NoSuchElementException(conName)));
    }

    @Override
    public boolean isIncludeCDBRoot() {
        return includeCDBRoot;
    }

    @Override
    public boolean isIncludePDBSeed() {
        // Checks the SETUP-stage names with a case-sensitive comparison against PDB$SEED.
        return getPdbNamesList(Stage.SETUP)
                .stream().anyMatch(pdbName -> pdbName.equals("PDB$SEED"));
    }

    public WorkOption getWorkOption() {
        return option;
    }

    @Override
    public WorkOption getCommonWorkOption() {
        return getWorkOption();
    }

    public RACPojo getRACInfo() {
        // The RAC information is the source cluster; getSourceCluster returns the same object.
        return sourceCluster;
    }

    @Override
    public RACPojo getSourceCluster() {
        return getRACInfo();
    }

    public RACPojo getTargetCluster() {
        return targetCluster;
    }

    public NetworkFileOption getNetworkFileOption() {
        return networkFileOption;
    }

    @Override
    public List<ClonedDB> getClonedDBs() {
        // Copies the values into a new list, so adding to it does not touch cloneOptions.
        return new ArrayList<>(cloneOptions.values());
    }

    @Override
    public Map<Container, ClonedDB> getCloneOptions() {
        return cloneOptions;
    }

    public Optional<ClonedDB> getClonedDB(Container container) {
        // Empty when the container has no clone settings.
        return Optional.ofNullable(cloneOptions.get(container));
    }

    @Override
    public boolean isTargetBaseConfigShared() {
        return targetBaseConfigShared;
    }
    @Override
    public boolean isTargetRemote() { return isTargetRemote; }
    @Override
    public boolean isSourceBaseConfigShared(){
        return sourceBasedConfigShared;
    }
    public boolean isDropWinSrcSvc(){
        return dropWinSrcSvc;
    }
    public boolean isTargetOnDG() {
        return targetOnDG;
    }
    @Override
    public String getWinCredential() {
        return winCredential;
    }
    @Override
    public boolean isDeleteWinCredentialFile() {
        return isDeleteWinCredentialFile;
    }
    @Override
    public DbCpu getCpu() { return cpuCount; }

    @Override
    public Optional<String> getTuneSetting(TuneSetting ts) {
        // A setting missing from the map gives an empty Optional rather than null.
        if (tuneSetting.containsKey(ts)) {
            return Optional.of(tuneSetting.get(ts));
        }
        return Optional.empty();
    }
    @Override
    public String getRmanCatalogConnectString() {
        return rmanCatalogConnectString;
    }
    @Override
    public Optional<String> getPrefix() {
        // Like the target CDB, a null prefix or "N/A" in any case counts as no prefix.
        if (prefix == null || prefix.equalsIgnoreCase("N/A")) {
            return Optional.empty();
        }
        return Optional.of(prefix);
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
    public DatabaseRole getDbRole() {
        return dbRole;
    }

    public Set<String> getStandbyPdbSet() {
        return standbyPdbSet;
    }

    public boolean isRemoveRac() {
        return removeRac;
    }

    public boolean isExportRmanBackup() {
        return exportRmanBackup;
    }

    @Override
    public boolean isSkipTdeKeyImport() {
        return skipTdeKeyImport;
    }

    @Override
    public boolean isWinHomeVirtualAccount() {
        return winHomeVirtualAccount;
    }

    // checks not listed in the map are run by default
    @Override
    public boolean isRunCheck(Class<?> check) {
        // getOrDefault makes unknown checks run; only an explicit false entry skips a check.
        return runCheckMap.getOrDefault(check.getName(), true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpgradeConfig)) return false;
        UpgradeConfig that = (UpgradeConfig) o;
        // Equality depends only on the SID, so two configs for the same SID are equal even if
        // every other setting differs; this side's sid must be non-null.
        return sid.equals(that.sid);
    }

    @Override
    public int hashCode() {
        // The hash uses the same single field as equals, keeping the two consistent.
        return Objects.hash(sid);
    }

    @Override
    public Optional<String> getCreateListener() {
        return Utilities.getNotDefinedOptional(createListener);
    }

    @Override
    public List<String> getRacHostNames() {
        // Returns one host name per source cluster node, in the order getNodes gives them.
        return getSourceCluster().getNodes().stream().map(Instance::getHostName).collect(Collectors.toList());
    }

    public boolean isCreateOracleHome() {
        return createOracleHome;
    }

    public String getFolder() {
        return folder;
    }

    public String getPatch() {
        return patch;
    }

    @Override
    public boolean isDownload() {
        return download;
    }

    public String getTargetEdition() {
        return targetEdition;
    }

    @Override
    public Optional<String> getDrainTimeOut() {
        return Utilities.getNotDefinedOptional(drainTimeOut);
    }

    @Override
    public RacRollingOptions getRacRollingOption() {
        return racRolling;
    }

    public boolean isRacRolling() {
        // Rolling is never used on Windows, outside normal-mode RAC patching, or when the work
        // option does not support RAC rolling patching.
        if (Constants.IS_WINDOWS || !isPatchingInNormalModeWithRac() || !getWorkOption().supportsRacRollingPatching()) {
            return false;
        }
        // REQUIRED and FORCE turn rolling on without consulting the job.
        if (racRolling == RacRollingOptions.REQUIRED || racRolling == RacRollingOptions.FORCE) {
            return true;
        }

        if (racRolling == RacRollingOptions.AUTO) {
            // for auto, the job context tells whether the cluster is ready
            // for a rolling patch.
            return UpgradeUtilities.getJob(this)
                    .flatMap(job -> job.getJobContext(ContextValues.rac_rolling_ready))
                    .map("YES"::equals).orElse(false);
        }

        // Any other option value, including null, leaves rolling off.
        return false;
    }

    @Override
    public boolean isTerminateBlockingSessions() {
        return terminateBlockingSessions;
    }

}
