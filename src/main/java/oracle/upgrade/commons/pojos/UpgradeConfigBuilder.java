/*
 * Collects the settings of one database upgrade job through chained setters, then passes the
 * builder itself to the UpgradeConfig constructor in build(). Most string settings start as "N/A"
 * and many pass through clean(), which maps null to "N/A", trims, and drops one trailing file
 * separator; yes/no options arrive as strings and become booleans through a trimmed,
 * case-insensitive "YES" test. Some setters read fields set earlier, so call order matters:
 * logDir() appends the current SID, setWinCred() reads prefix and SID, matchSourceValuesToTarget()
 * copies the target values already set, and winHomeVirtAccount() looks up the current source home.
 * build() fills in the TNS admin directories last, once homes, clusters, work option, platform
 * flag and logger are known.
 */
package oracle.upgrade.commons.pojos;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.commonx.windows.WinRegistry;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;

/**
 * Every setter returns this so calls can be chained. The setters for cloned DBs, standby PDBs,
 * tune settings, patches, catctl options, PDB options and clone options keep the caller's
 * collection object, so later changes by the caller show through. pdbs, setStopRedoApplyList and
 * setStandbyDBList copy into a fresh list instead.
 */
public class UpgradeConfigBuilder implements ConfigBuilder<UpgradeConfig>{

    /**
     * "N/A" is the marker for an unset value; clean() returns it for null input, and setWinCred()
     * treats an "N/A" argument as "leave unset".
     */
    private String dbName = "N/A";
    private String sid = "N/A";
    private String prefix = "N/A";
    private String dbVersion = "N/A";
    private String compatible = "N/A";
    private boolean isCdb = false;
    private String startTime = "N/A";
    private String sourceHome = "N/A";
    private String targetHome = "N/A";
    private String sourceBase = "N/A";
    private String targetBase = "N/A";
    /**
     * Unlike the other paths this starts as the JVM working directory, and logDir() replaces it
     * with the given directory plus the SID.
     */
    private String logDir = System.getProperty("user.dir");
    private String upgradeNode = "N/A";
    private String sourceTnsAdminDir = "N/A";
    private String targetTnsAdminDir = "N/A";
    private String sourceLdapAdminDir = "N/A";
    private String targetLdapAdminDir = "N/A";
    private String traceDir = "N/A";
    private String globalDelDuringUpgradePFile = "N/A";
    private String globalAddDuringUpgradePFile = "N/A";
    private String localDelDuringUpgradePFile = "N/A";
    private String localAddDuringUpgradePFile = "N/A";
    private String globalDelAfterUpgradePFile = "N/A";
    private String globalAddAfterUpgradePFile = "N/A";
    private boolean globalUpgradeXML = false;
    private String localDelAfterUpgradePFile = "N/A";
    private String localAddAfterUpgradePFile = "N/A";
    private String checkListFile = "N/A";
    /**
     * Package-private and filled only through addRunCheck, keyed by the check class's fully
     * qualified name.
     */
    final Map<String, Boolean> runCheckMap = new HashMap<>();
    private boolean runRu = false;
    private String targetVersion = "N/A";
    private String instanceName = "N/A";
    private String customEnv = "N/A";
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private UserAction revertBeforeAction = null;
    private UserAction revertAfterAction = null;
    private boolean removeUnderscoreParameters = false;
    private boolean restoration = false;
    private boolean isPatchingInUpgradeMode = false;
    /**
     * Kept as the raw string passed to isRaiseCompatible, not turned into a boolean, and returned
     * unchanged by the getter of the same name.
     */
    private String raiseCompatible = "NO";
    private DbEdition dbEdition;
    private boolean dropGRPAfterUpgrade = false;
    private String targetCdb;
    private String targetPdbName;
    private PdbConversionOption targetPdbCopyOption;
    private boolean isTargetOHReadOnly = false;
    private String targetOrabasehome = "N/A";
    private boolean isSourceOHReadOnly = false;
    private String sourceOrabasehome = "N/A";
    private String targetOracleBaseConfig = "N/A";
    private String sourceOracleBaseConfig = "N/A";
    private Map<CatctlValidArgs, String> catctlOptionsMap = new HashMap<>();
    private boolean isReplay = false;
    private boolean enableLocalUndo = false;
    private RACPojo sourceCluster = null;
    private RACPojo targetCluster = null;
    private boolean isClassicPreupgrade = false;
    private boolean deferStandbyLogShipping = false;
    private boolean isSourceDataGuard = false;
    private List<String> stopRedoApplyList = new ArrayList<>();
    private boolean isBrokerEnabled = false;
    private boolean isActiveDataGuard = false;
    private List<String> standbyDBList = new ArrayList<>();
    /**
     * FULL is used unless setNetworkFileOption supplies another value.
     */
    private NetworkFileOption networkFileOption = NetworkFileOption.FULL;
    private boolean dropWinSrvSvc;
    private boolean targetOnDG;
    private String winCred = "N/A";
    /**
     * Starts true, but setDeleteWinCredentialFile turns it false for any value other than "YES",
     * including null.
     */
    private boolean isDeleteWinCredentialFile = true;
    private boolean removeRac = false;
    private String ignoreErrors = "N/A";
    /**
     * Grows with every ignoreErrors call; it is never cleared, so repeated calls add to earlier
     * entries.
     */
    private List<String> ignoreErrorsAry = new ArrayList<>();
    private HcheckOption hcheckOption = null;
    DatabaseRole dbRole;
    private String createListener = "N/A";
    private String emTargetName;
    private String emBlackoutSuffix;
    private boolean skipTdeKeyImport;
    private boolean winHomeVirtualAccount;
    private String dbLink4TargetCDBROOT = "N/A";
    private boolean createOracleHome = false;
    private String folder;
    private String patch;
    /**
     * These true defaults hold only while their setters are not called;
     * isTerminateBlockingSessions and exportRmanBackup set false for null or any non-"YES" string.
     */
    private boolean download = true;
    private String targetEdition;
    private String parallelStatsDegree = "N/A";
    private String drainTimeout = "N/A";
    private RacRollingOptions racRolling = RacRollingOptions.DISABLED;
    private boolean terminateBlockingSessions = true;
    private List<ClonedDB> clonedDBS = new ArrayList<>();
    private boolean sourceBasedConfigShared = false;
    private boolean targetBaseConfigShared = false;
    private boolean isTargetRemote = false;
    private boolean isExportRmanBackup = true;
    private String rmanCatalogConnectString;
    private String emcliPath;
    private List<Container> pdbsList = new ArrayList<>();
    private Set<String> standbyPdbSet = new HashSet<>();
    private Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
    private Map<Container, PDBOptions> pdbOptionsMap = new HashMap<>();
    private Map<Container, ClonedDB> cloneOptionMap = new HashMap<>();
    private boolean includeCDBRoot = true;
    private WorkOption option = WorkOption.normal;
    private Map<TuneSetting, String> tuneSetting = new HashMap<>();
    /**
     * Used as the CPU count when cpuCount is never called.
     */
    private DbCpu cpuCount = new DbCpu(2, 2);
    /**
     * A logger that does not log, used by build() for TNS defaulting until setLogger supplies
     * another.
     */
    private UpgLogger logger = Utilities.getNoLoggingLogger();
    /**
     * Taken from the running platform but can be overridden with setWindows; build() passes it to
     * the TNS defaulting.
     */
    private boolean isWindows = Constants.IS_WINDOWS;


    /**
     * Stores the list as given; relocateOnDifferentSystem streams over it, so it must not be null
     * when that runs.
     */
    public UpgradeConfigBuilder clonedDBs(List<ClonedDB> clonedDBS) {
        this.clonedDBS = clonedDBS;
        return this;
    }

    /**
     * Builds a new list in two passes, keeping the relative order of the input within each pass.
     * For input [PDB1, PDB$SEED, PDB2] the result is [PDB$SEED, PDB1, PDB2]. The name match is
     * exact and case-sensitive, duplicates are kept, and a container whose name is null throws
     * NullPointerException.
     */
    public UpgradeConfigBuilder pdbs(List<Container> pdbsList){
        // PDB$SEED is placed first, followed by all other containers
        this.pdbsList = new ArrayList<>();
        // First pass copies only the seed container.
        pdbsList.stream().filter(c -> c.getName().equals("PDB$SEED")).forEach(this.pdbsList::add);
        // Second pass copies everything else in input order.
        pdbsList.stream().filter(c -> !c.getName().equals("PDB$SEED")).forEach(this.pdbsList::add);
        return this;
    }

    public UpgradeConfigBuilder standbyPdbSet(Set<String> standbyPdbSet){
        this.standbyPdbSet = standbyPdbSet;
        return this;
    }
    public UpgradeConfigBuilder dbName(String dbName){
        // Normalized through clean(), so null becomes "N/A" and a trailing separator is dropped.
        this.dbName = clean(dbName);
        return this;
    }

    public UpgradeConfigBuilder includeCDBRoot(boolean includeCDBRoot) {
        this.includeCDBRoot = includeCDBRoot;
        return this;
    }

    public UpgradeConfigBuilder tuneSetting(Map<TuneSetting, String> tuneSetting) {
        this.tuneSetting = tuneSetting;
        return this;
    }

    public UpgradeConfigBuilder sid(String oracleSid){
        // The cleaned SID feeds logDir() and setWinCred(), so set it before calling either.
        this.sid = clean(oracleSid);
        return this;
    }

    public UpgradeConfigBuilder prefix(String prefix){
        // Stored without clean(); setWinCred() passes it to the local-definition check for the
        // credential path.
        this.prefix = prefix;
        return this;
    }

    public UpgradeConfigBuilder workOption(WorkOption option) {
        this.option = option;
        return this;
    }

    public UpgradeConfigBuilder sourceBasedConfigShared(boolean val){
        this.sourceBasedConfigShared = val;
        return this;
    }

    public UpgradeConfigBuilder targetBaseConfigShared(boolean val) {
        this.targetBaseConfigShared = val;
        return this;
    }

    public UpgradeConfigBuilder targetIsRemote(String option) {
        // Only "YES" in any case, with surrounding blanks ignored, gives true; null or any other
        // text gives false.
        this.isTargetRemote = option != null && option.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder dbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
        return this;
    }

    public UpgradeConfigBuilder compatible(String compatible){
        this.compatible = compatible;
        return this;
    }

    public UpgradeConfigBuilder cpuCount(DbCpu cpuCount){
        this.cpuCount = cpuCount;
        return this;
    }

    public UpgradeConfigBuilder traceDir(String traceDir){
        this.traceDir= clean(traceDir);
        return this;
    }
    public UpgradeConfigBuilder patches(Multimap<String, PatchRecord> patches){
        this.patches = patches;
        return this;
    }

    public UpgradeConfigBuilder isCDB(boolean isCdb){
        this.isCdb = isCdb;
        return this;
    }

    public UpgradeConfigBuilder isRemoveUnderscoreParameters(String option) {
        // Same "YES" test as the other string flags: null or any other text clears the flag.
        this.removeUnderscoreParameters = (option != null && option.trim().equalsIgnoreCase("YES"));
        return this;
    }

    public UpgradeConfigBuilder isRestoration(String option) {
        this.restoration = (option != null && option.trim().equalsIgnoreCase("YES"));
        return this;
    }

    public UpgradeConfigBuilder isPatchingInUpgradeMode(String option) {
        this.isPatchingInUpgradeMode = (option != null && option.trim().equalsIgnoreCase("YES"));
        return this;
    }

    public UpgradeConfigBuilder isRaiseCompatible(String option) {
        // Stored raw with no null check or trimming, unlike the boolean flag setters.
        raiseCompatible = option;
        return this;
    }

    public UpgradeConfigBuilder startTime(String val){
        // Cleaned like the path settings, so null becomes "N/A".
        this.startTime = clean(val);
        return this;
    }

    public UpgradeConfigBuilder sourceHome(String val) {
        this.sourceHome = clean(val);
        return this;
    }

    public UpgradeConfigBuilder catctlOptions(Map<CatctlValidArgs, String> catctlOptionsMap) {
        // Stores the caller's map object as given.
        this.catctlOptionsMap = catctlOptionsMap;
        return this;
    }

    public UpgradeConfigBuilder isReplay(String option) {
        this.isReplay = (option != null && option.trim().equalsIgnoreCase("YES"));
        return this;
    }

    /**
     * Keyed by Container; the caller's map is kept as given, not copied.
     */
    public UpgradeConfigBuilder pdbOptions(Map<Container, PDBOptions> pdbOptionsMap) {
        this.pdbOptionsMap = pdbOptionsMap;
        return this;
    }

    public UpgradeConfigBuilder cloneOptions(Map<Container, ClonedDB> cloneOptionMap){
        this.cloneOptionMap = cloneOptionMap;
        return this;
    }

    public UpgradeConfigBuilder targetHome(String val) {
        this.targetHome = clean(val);
        return this;
    }

    public UpgradeConfigBuilder sourceBase(String val){
        this.sourceBase =clean(val);
        return this;
    }

    public UpgradeConfigBuilder targetBase(String val) {
        this.targetBase = clean(val);
        return this;
    }

    public UpgradeConfigBuilder logDir(String val) {
        // Example on a Unix-style system: val "/u01/logs/" with SID "ORCL" cleans to "/u01/logs"
        // and becomes "/u01/logs/ORCL". If sid() has not run yet the default "N/A" is appended
        // instead, and a null val gives "N/A" plus the separator plus the SID.
        String myVal = clean(val);
        this.logDir = myVal.concat(File.separator).concat(this.sid);
        return this;
    }

    public UpgradeConfigBuilder upgradeNode(String val) {
        this.upgradeNode = clean(val);
        return this;
    }
    public UpgradeConfigBuilder sourceTnsAdminDir(String source){
        this.sourceTnsAdminDir = clean(source);
        return this;
    }

    public UpgradeConfigBuilder dbLink4TargetCDBROOT(String val) {
        // Cleaned like the directory settings, so null becomes "N/A".
        this.dbLink4TargetCDBROOT = clean(val);
        return this;
    }

    public UpgradeConfigBuilder targetTnsAdminDir(String target) {
        this.targetTnsAdminDir = clean(target);
        return this;
    }

    public UpgradeConfigBuilder sourceLdapAdminDir(String source){
        this.sourceLdapAdminDir = clean(source);
        return this;
    }

    public UpgradeConfigBuilder targetLdapAdminDir(String target) {
        this.targetLdapAdminDir = clean(target);
        return this;
    }

    public UpgradeConfigBuilder globalDelDuringUpgradePFiles(String delDuringUpgradePFile){
        this.globalDelDuringUpgradePFile = clean(delDuringUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder globalAddDuringUpgradePFiles(String addDuringUpgradePFile){
        this.globalAddDuringUpgradePFile = clean(addDuringUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder globalDelAfterUpgradePFiles(String delAfterUpgradePFile){
        this.globalDelAfterUpgradePFile = clean(delAfterUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder globalAddAfterUpgradePFiles(String addAfterUpgradePFile){
        this.globalAddAfterUpgradePFile = clean(addAfterUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder localDelDuringUpgradePFiles(String delDuringUpgradePFile){
        this.localDelDuringUpgradePFile = clean(delDuringUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder localAddDuringUpgradePFiles(String addDuringUpgradePFile){
        this.localAddDuringUpgradePFile = clean(addDuringUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder localDelAfterUpgradePFiles(String delAfterUpgradePFile){
        this.localDelAfterUpgradePFile = clean(delAfterUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder localAddAfterUpgradePFiles(String addAfterUpgradePFile){
        this.localAddAfterUpgradePFile = clean(addAfterUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder checkListFile(String val){
        this.checkListFile = clean(val);
        return this;
    }

    public UpgradeConfigBuilder runRu(String val){
        // Null or anything but "YES" gives false.
        this.runRu = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder targetVersion(String val){
        this.targetVersion = clean(val);
        return this;
    }

    public UpgradeConfigBuilder setGlobalUpgradeXML(String val){
        // The "YES" test maps null to false rather than failing.
        this.globalUpgradeXML = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }


    public UpgradeConfigBuilder instanceName(String val){
        this.instanceName = clean(val);
        return this;
    }

    public UpgradeConfigBuilder beforeAction(UserAction val){
        this.beforeAction = val;
        return this;
    }

    public UpgradeConfigBuilder afterAction(UserAction val){
        this.afterAction = val;
        return this;
    }

    public UpgradeConfigBuilder revertAfterAction(UserAction val) {
        this.revertAfterAction = val;
        return this;
    }

    public UpgradeConfigBuilder revertBeforeAction(UserAction val) {
        this.revertBeforeAction = val;
        return this;
    }

    public UpgradeConfigBuilder customEnv(String val){
        // Kept raw, so null stays null here instead of becoming "N/A".
        this.customEnv = val;
        return this;
    }

    public UpgradeConfigBuilder dbEdition(DbEdition val) {
        dbEdition = val;
        return this;
    }

    public UpgradeConfigBuilder isDropGRPAfterUpgrade(String option){
        // This setter has no null guard, so option must be non-null or a NullPointerException is
        // thrown; removeRac and isDeferStandbyLogShipping share this precondition.
        this.dropGRPAfterUpgrade = option.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder targetCdb(String targetCdb) {
        this.targetCdb = targetCdb;
        return this;
    }

    public UpgradeConfigBuilder targetPdbName(String targetPdbName) {
        this.targetPdbName = targetPdbName;
        return this;
    }

    public UpgradeConfigBuilder targetPdbCopyOption(PdbConversionOption targetPdbCopyOption) {
        this.targetPdbCopyOption = targetPdbCopyOption;
        return this;
    }

    public UpgradeConfigBuilder isTargetOHReadOnly(boolean isTargetOHReadOnly){
        this.isTargetOHReadOnly = isTargetOHReadOnly;
        return this;
    }

    public UpgradeConfigBuilder targetOHReadOnly(String targetOrabasehome){
        // Despite the name, this stores the target ORACLE_BASE_HOME path, not a flag, and without
        // clean().
        this.targetOrabasehome = targetOrabasehome;
        return this;
    }

    public UpgradeConfigBuilder isSourceOHReadOnly(boolean isSourceOHReadOnly){
        this.isSourceOHReadOnly = isSourceOHReadOnly;
        return this;
    }

    public UpgradeConfigBuilder sourceOHReadOnly(String sourceOrabasehome){
        // Stores the source ORACLE_BASE_HOME path raw; build() passes it to both TNS defaulting
        // calls.
        this.sourceOrabasehome = sourceOrabasehome;
        return this;
    }

    public UpgradeConfigBuilder targetOracleBaseConfig(String targetOracleBaseConfig){
        // Stored raw; matchSourceValuesToTarget() can copy it over the source value.
        this.targetOracleBaseConfig = targetOracleBaseConfig;
        return this;
    }

    public UpgradeConfigBuilder sourceOracleBaseConfig(String sourceOracleBaseConfig){
        this.sourceOracleBaseConfig = sourceOracleBaseConfig;
        return this;
    }

    public UpgradeConfigBuilder enableLocalUndo(String val){
        this.enableLocalUndo = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder removeRac(String val) {
        // Requires a non-null value; only "YES" in any case sets the flag.
        this.removeRac = val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder setClassicPreupgrade(boolean isClassicPreupgrade) {
        this.isClassicPreupgrade = isClassicPreupgrade;
        return this;
    }

    public boolean isClassicPreupgrade() {
        return this.isClassicPreupgrade;
    }

    public UpgradeConfigBuilder isDeferStandbyLogShipping(String option) {
        // Requires a non-null option; trimmed "YES" in any case sets the flag.
        this.deferStandbyLogShipping = option.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder isSourceDataGuard(boolean isSourceDataGuard) {
        this.isSourceDataGuard = isSourceDataGuard;
        return this;
    }

    public UpgradeConfigBuilder setStopRedoApplyList(List<String> option) {
        // Replaces the list with a fresh copy so later changes to the caller's list do not show
        // through; a null option throws NullPointerException.
        this.stopRedoApplyList = new ArrayList<>();
        this.stopRedoApplyList.addAll(option);
        return this;
    }

    public UpgradeConfigBuilder isBrokerEnabled(boolean isBrokerEnabled) {
        this.isBrokerEnabled = isBrokerEnabled;
        return this;

    }

    public UpgradeConfigBuilder isActiveDataGuard(boolean isActiveDataGuard) {
        this.isActiveDataGuard = isActiveDataGuard;
        return this;
    }

    public UpgradeConfigBuilder racPojo(RACPojo clusterInfo){
        // Stored as the source cluster; build() passes it to both TNS defaulting calls.
        sourceCluster = clusterInfo;
        return this;
    }

    public UpgradeConfigBuilder targetClusterInfo(RACPojo clusterInfo){
        this.targetCluster = clusterInfo;
        return this;
    }

    public UpgradeConfigBuilder setNetworkFileOption(NetworkFileOption networkFileOption) {
        this.networkFileOption = networkFileOption;
        return this;
    }

    public UpgradeConfigBuilder dropWinSrcSvc(String val) {
        // Null is accepted here and treated as "no".
        this.dropWinSrvSvc = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder ignoreErrors(String ignoreErrors) {
        // The raw string is kept and its comma-separated parts are appended to ignoreErrorsAry
        // without trimming: "ORA-1, ORA-2" adds "ORA-1" and " ORA-2". A second call replaces
        // ignoreErrors but keeps adding to the list. A null argument throws NullPointerException
        // at split.
        this.ignoreErrors = ignoreErrors;
        this.ignoreErrorsAry.addAll(Arrays.asList(this.ignoreErrors.split(",")));
        return this;
    }

    public UpgradeConfigBuilder setWinCred(String val){
        // An "N/A" value in any case leaves winCred unchanged; the value must be non-null, since
        // equalsIgnoreCase is called on it.
        if(val.equalsIgnoreCase("N/A")){
           return this;
        }
        // Reads prefix, so prefix() must be called first for the local-definition check to use the
        // right value.
        boolean isLocal = UpgradeConfigParameters.winCredentialPath.isDefinedLocally(prefix);
        // When the credential path is defined locally the file is named after the SID, otherwise
        // "current_jobs" is used. Because the SID is only set through clean(), it is at least
        // "N/A" here.
        final String credFileName = isLocal ? sid != null ? sid : "current_jobs" : "current_jobs";
        // Example: val "/tmp/cred", defined locally, SID "ORCL" gives "/tmp/cred/ORCL.xml"; not
        // local gives "/tmp/cred/current_jobs.xml". A relative val is made absolute against the
        // working directory.
        this.winCred = Paths.get(val).resolve(credFileName+".xml").toAbsolutePath().toString();
        return this;
    }

    public UpgradeConfigBuilder setDeleteWinCredentialFile(String option) {
        // Unlike its default of true, null or any non-"YES" value turns the flag false.
        this.isDeleteWinCredentialFile = (option != null && option.trim().equalsIgnoreCase("YES"));
        return this;
    }


    public UpgradeConfigBuilder hcheckOption(HcheckOption hcheckOption){
        this.hcheckOption = hcheckOption;
        return this;
    }

    public UpgradeConfigBuilder targetOnDG(boolean val){
        this.targetOnDG = val;
        return this;
    }

    public UpgradeConfigBuilder dbRole(DatabaseRole dbRole){
        this.dbRole = dbRole;
        return this;
    }

    /*
     * Copies the target home, base and admin directory settings to the source ones.
     */
    public UpgradeConfigBuilder matchSourceValuesToTarget() {
        // Values are copied at call time, so call this after all target setters; target changes
        // made later are not mirrored to the source.
        this.sourceHome = this.targetHome;
        this.sourceBase = this.targetBase;
        this.sourceTnsAdminDir = this.targetTnsAdminDir;
        this.sourceLdapAdminDir = this.targetLdapAdminDir;
        this.sourceOrabasehome = this.targetOrabasehome;
        this.sourceOracleBaseConfig = this.targetOracleBaseConfig;
        return this;
    }

    public UpgradeConfigBuilder exportRmanBackup(String exportRmanBackup) {
        // Default is true, but a null or non-"YES" argument sets false, so leave this uncalled to
        // keep exporting.
        this.isExportRmanBackup = ( exportRmanBackup != null && exportRmanBackup.trim().equalsIgnoreCase("YES"));
        return this;
    }

    public UpgradeConfigBuilder rmanCatalogConnectString(String exportRmanBackup){
        this.rmanCatalogConnectString = exportRmanBackup;
        return this;
    }

    public UpgradeConfigBuilder emcliPath(String emcliPath) {
        this.emcliPath = emcliPath;
        return this;
    }

    public UpgradeConfigBuilder emTargetName(String emTargetName) {
        this.emTargetName = emTargetName;
        return this;
    }

    public UpgradeConfigBuilder emBlackoutSuffix(String emBlackoutSuffix) {
        this.emBlackoutSuffix = emBlackoutSuffix;
        return this;
    }

    public UpgradeConfigBuilder createOracleHome(boolean createOracleHome) {
        this.createOracleHome = createOracleHome;
        return this;
    }

    public UpgradeConfigBuilder folder(String folder) {
        this.folder = folder;
        return this;
    }

    public UpgradeConfigBuilder patch(String patch){
        this.patch = patch;
        return this;
    }

    public UpgradeConfigBuilder download(boolean download){
        this.download = download;
        return this;
    }

    public UpgradeConfigBuilder targetEdition(String targetEdition) {
        this.targetEdition = targetEdition;
        return this;
    }

    public UpgradeConfigBuilder parallelStatsDegree(String val) {
        // Cleaned, so null becomes "N/A" and surrounding blanks are removed.
        parallelStatsDegree = clean(val);
        return this;
    }

    public UpgradeConfigBuilder setDrainTimeout(String drainTimeout) {
        // Cleaned like parallelStatsDegree, with null becoming "N/A".
        this.drainTimeout = clean(drainTimeout);
        return this;
    }

    public UpgradeConfigBuilder isTerminateBlockingSessions(String terminateBlockingSessions) {
        // Null or anything but "YES" turns off the default of true.
        this.terminateBlockingSessions = (terminateBlockingSessions != null && 
            terminateBlockingSessions.trim().equalsIgnoreCase("YES"));
        return this;
    }

    /**
     * Defaulting happens here rather than in the setters so that homes, orabasehomes, clusters,
     * work option, platform flag and logger set in any order are all in place. The resolved
     * directories overwrite the fields before the builder is handed to UpgradeConfig, so a second
     * build() starts from the already resolved values.
     */
    @Override
    public UpgradeConfig  build() {

        // Source is resolved first from the cleaned configured value, source home, source
        // orabasehome and source cluster.
        this.sourceTnsAdminDir = CommonConfigUtils.getDefaultSourceTnsAdmin(
                clean(this.sourceTnsAdminDir),
                this.sourceHome,
                this.sourceOrabasehome,
                this.sourceCluster,
                isWindows,
                this.logger);


        // Target resolution also receives the source orabasehome, source cluster and work option
        // along with the target home, orabasehome and cluster.
        this.targetTnsAdminDir = CommonConfigUtils.getDefaultTargetTnsAdmin(clean(this.targetTnsAdminDir),
                this.targetHome,
                this.targetOrabasehome,
                this.targetCluster,
                this.sourceOrabasehome,
                this.sourceCluster,
                option,
                isWindows,
                this.logger);


        // The new config is given this builder, so any builder state it uses comes after the TNS
        // defaulting above.
        return new UpgradeConfig(this);
    }


    /**
     * Null maps to "N/A"; otherwise the value is trimmed and at most one trailing platform
     * separator is removed. On a Unix-style system "  /u01/app/ " becomes "/u01/app" and "/a//"
     * becomes "/a/". A blank string becomes "" rather than "N/A", and "/" alone also becomes "".
     */
    private String clean(String val){
        if(val == null){
            return "N/A";
        }else{
            val = val.trim();
            if(val.endsWith(File.separator)){
                // Because endsWith matched, lastIndexOf points at the final character, so only
                // that one separator is cut.
                val = val.substring(0, val.lastIndexOf(File.separator));
            }
        }

        return val;
    }

    public String getDbName() {
        return dbName;
    }

    public Map<TuneSetting, String> getTuneSetting() {
        return tuneSetting;
    }

    public String getSid() {
        return sid;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public String getCompatible() {
        return compatible;
    }

    public String getTraceDir() {
        return traceDir;
    }

    public boolean isCdb() {
        return isCdb;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getSourceHome() {
        return sourceHome;
    }

    public String getDBLink4TargetCDBROOT() {
        return dbLink4TargetCDBROOT;
    }

    public String getTargetHome() {
        return targetHome;
    }

    public String getSourceBase() {
        return sourceBase;
    }

    public String getTargetBase() {
        return targetBase;
    }

    public String getLogDir() {
        return logDir;
    }

    public String getUpgradeNode() {
        return upgradeNode;
    }

    public String getSourceTnsAdminDir() {
        return sourceTnsAdminDir;
    }

    public String getTargetTnsAdminDir() {
        return targetTnsAdminDir;
    }

    public String getSourceLdapAdminDir() {
        return sourceLdapAdminDir;
    }

    public String getTargetLdapAdminDir() {
        return targetLdapAdminDir;
    }

    public String getGlobalDelDuringUpgradePFile() {
        return globalDelDuringUpgradePFile;
    }

    public String getGlobalAddDuringUpgradePFile() {
        return globalAddDuringUpgradePFile;
    }

    public boolean isGlobalUpgradeXML() {
        return globalUpgradeXML;
    }

    public String getLocalDelDuringUpgradePFile() {
        return localDelDuringUpgradePFile;
    }

    public String getLocalAddDuringUpgradePFile() {
        return localAddDuringUpgradePFile;
    }

    public String getGlobalDelAfterUpgradePFile() {
        return globalDelAfterUpgradePFile;
    }

    public String getGlobalAddAfterUpgradePFile() {
        return globalAddAfterUpgradePFile;
    }

    public String getLocalDelAfterUpgradePFile() {
        return localDelAfterUpgradePFile;
    }

    public String getLocalAddAfterUpgradePFile() {
        return localAddAfterUpgradePFile;
    }

    public String getCheckListFile() {
        return checkListFile;
    }

    public boolean isRunRu() {
        return runRu;
    }

    public boolean isReplay() {
        return isReplay;
    }

    public boolean isEnableLocalUndo() {
        return enableLocalUndo;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public UserAction getRevertAfterAction() {
        return revertAfterAction;
    }

    public UserAction getRevertBeforeAction() {
        return revertBeforeAction;
    }

    public Map<Container, PDBOptions> getPdbOptions() {
        return pdbOptionsMap;
    }

    public Map<Container, ClonedDB> getCloneOptionMap() {
        return cloneOptionMap;
    }



    public String getCustomEnv() {
        return customEnv;
    }

    public boolean isRemoveUnderscoreParameters() {
        return removeUnderscoreParameters;
    }

    public boolean isRestoration() {
        return restoration;
    }

    public boolean isPatchingInUpgradeMode() {
        return isPatchingInUpgradeMode;
    }

    /**
     * Returns the raw string passed to isRaiseCompatible, or "NO" if it was never set.
     */
    public String isRaiseCompatible() {
        return raiseCompatible;
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    public boolean isDropGRPAfterUpgrade(){
        return dropGRPAfterUpgrade;
    }

    public String getTargetCdb() {
        return targetCdb;
    }

    public String getTargetPdbName() {
        return targetPdbName;
    }

    public PdbConversionOption getTargetPdbCopyOption() {
        return targetPdbCopyOption;
    }

    /**
     * Returns the builder's own list, ordered with PDB$SEED first when set through pdbs.
     */
    public List<Container> getPdbList(){
        return pdbsList;
    }

    public Set<String> getStandbyPdbSet(){
        return standbyPdbSet;
    }

    public boolean isTargetOHReadOnly(){
        return isTargetOHReadOnly;
    }

    /**
     * Getter for the target orabasehome path despite the flag-like name.
     */
    public String targetOHReadOnly(){
        return targetOrabasehome;
    }

    public boolean isSourceOHReadOnly(){
        return isSourceOHReadOnly;
    }

    public String sourceOHReadOnly(){
        return sourceOrabasehome;
    }

    public String targetOracleBaseConfig(){ return targetOracleBaseConfig;}

    public String sourceOracleBaseConfig(){return sourceOracleBaseConfig;}


    public Map<CatctlValidArgs, String> catctlOptions(){
        return catctlOptionsMap;
    }

    public WorkOption getDeployOption() {
        return option;
    }

    public Multimap<String, PatchRecord> getPatches(){
        return patches;
    }

    public boolean isIncludeCDBRoot() {
        return includeCDBRoot;
    }

    public boolean isDeferStandbyLogShipping() {
        return deferStandbyLogShipping;
    }
    public boolean isSourceDataGuard() {
        return isSourceDataGuard;
    }

    public List<String> getStopRedoApplyList() {
        return stopRedoApplyList;
    }

    public boolean isBrokerEnabled() {
        return this.isBrokerEnabled;
    }

    public boolean isActiveDataGuard() {
        return this.isActiveDataGuard;
    }

    public RACPojo getSourceCluster(){
        return sourceCluster;
    }

    public RACPojo getTargetCluster() {
        return targetCluster;
    }

    public NetworkFileOption getNetworkFileOption() {
        return networkFileOption;
    }

    public List<ClonedDB> getClonedDBs(){
        return clonedDBS;
    }

    public boolean isDropWinSrvSvc() {
        return this.dropWinSrvSvc;
    }

    public boolean isSourceBasedConfigShared() {
        return sourceBasedConfigShared;
    }

    public String getWinCredential() {
        return winCred;
    }

    public boolean isDeleteWinCredentialFile() {
        return this.isDeleteWinCredentialFile;
    }

    public boolean isTargetBaseConfigShared() {
        return targetBaseConfigShared;
    }

    public boolean isTargetRemote() {
        return isTargetRemote;
    }

    public boolean isTargetOnDG() {
        return targetOnDG;
    }

    /**
     * Holds every part added by all ignoreErrors calls, untrimmed.
     */
    public List<String> getIgnoreErrorsAry() {
        return ignoreErrorsAry;
    }

    public String getIgnoreErrors() {
        return ignoreErrors;
    }

    public HcheckOption getHcheckOption(){
        return hcheckOption;
    }

    public DbCpu getCpuCount() {
        return cpuCount;
    }

    public boolean isRemoveRac() {
        return removeRac;
    }

    public boolean isExportRmanBackup() {
        return this.isExportRmanBackup;
    }

    public String getRmanCatalogConnectString(){
        return this.rmanCatalogConnectString;
    }

    public String getEmcliPath() {
        return this.emcliPath;
    }

    public String getEmTargetName(){
        return emTargetName;
    }

    public String getEmBlackoutSuffix() {
        return emBlackoutSuffix;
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

    public boolean isDownload() {
        return download;
    }

    public String getTargetEdition() {
        return targetEdition;
    }

    public String getParallelStatsDegree(){
        return parallelStatsDegree;
    }

    public String getDrainTimeout(){
        return drainTimeout;
    }
    
    public UpgradeConfigBuilder setRacRolling(RacRollingOptions val){
        racRolling = val;
        return this;
    }

    public RacRollingOptions getRacRolling(){
        return racRolling;
    }

    public boolean isTerminateBlockingSessions() {
        return terminateBlockingSessions;
    }

    /**
     *  Adding additional Run Checks to the configuration.
     * @param check a check
     * @param runCheck A value indicating whether the check should run
     * @return the {@link UpgradeConfigBuilder} instance
     */
    public UpgradeConfigBuilder addRunCheck(final Class<?> check, final String runCheck ){
        // Any non-null value other than "NO" in any case enables the check: "yes" and "" give
        // true, " no " gives false, null gives false.
        return addRunCheck(check, runCheck != null && !runCheck.trim().equalsIgnoreCase("NO"));
    }
    public UpgradeConfigBuilder addRunCheck(final Class<?> check, final boolean runCheck ){
        // Keyed by class name, so a later call for the same check class overwrites the earlier
        // value.
        this.runCheckMap.put(check.getName(), runCheck);
        return this;
    }

    public boolean relocateOnDifferentSystem(){
        // True when any cloned database is on a different system; an empty list gives false.
        return this.getClonedDBs().stream().anyMatch( clone -> !clone.isSameSystem());
    }

    public UpgradeConfigBuilder setLogger(final UpgLogger logger){
        this.logger = logger;
        return this;
    }

    public UpgradeConfigBuilder setWindows(final boolean windows){
        this.isWindows = windows;
        return this;
    }

    public String getCreateListener(){
        return this.createListener;
    }

    public UpgradeConfigBuilder setCreateListener(final String createListenerParameter){
        this.createListener = createListenerParameter;
        return this;
    }

    /**
     * Warns through the logger argument, not the builder's logger field, so that argument must be
     * non-null whenever the value is "YES".
     */
    public UpgradeConfigBuilder skipTdeKeyImport(String val, UpgLogger logger) {
        skipTdeKeyImport = val != null && val.trim().equalsIgnoreCase("YES");
        if(skipTdeKeyImport){
            logger.warnBoth("SKIP_TDE_SKIP_KEYS_DEPRECATED");
        }
        return this;
    }

    public boolean isSkipTdeKeyImport() {
        return skipTdeKeyImport;
    }

    //Is home user virtual account
    public UpgradeConfigBuilder winHomeVirtAccount() {
        // Reads the source home at call time, so sourceHome() must run first.
        String sourceHome = getSourceHome();
        Optional<String> registryPath = CommonConfigUtils.getWindowsRegistryKey(sourceHome);

        // Without a registry key for that home the flag keeps its current value.
        if( registryPath.isPresent() ){
            // Read with a non-logging logger, so a failed lookup produces no output here.
            Optional<String> oSvcUsrType =
                    WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE,
                            registryPath.get(),
                            "ORACLE_SVCUSER_TYPE",
                            Utilities.getNoLoggingLogger());
            // A missing value falls back to "No value", which fails the test; only "V" in any case
            // marks a virtual account.
            winHomeVirtualAccount = oSvcUsrType.map(String::toString).orElse("No value").equalsIgnoreCase("V");
        }
        return this;
    }

    public UpgradeConfigBuilder winHomeVirtualAccount(boolean winHomeVirtualAccount) {
        // Sets the flag directly, bypassing the registry lookup in winHomeVirtAccount.
        this.winHomeVirtualAccount = winHomeVirtualAccount;
        return this;
    }

    public boolean isWinHomeVirtAccount() {
        return this.winHomeVirtualAccount;
    }

    public List<String> getStandbyDBList() {
        return standbyDBList;
    }

    public UpgradeConfigBuilder setStandbyDBList(List<String> standbyDBList) {
        // Copies into a fresh list, so later changes to the caller's list do not show through; a
        // null list throws NullPointerException.
        this.standbyDBList = new ArrayList<>();
        this.standbyDBList.addAll(standbyDBList);
        return this;
    }

}
