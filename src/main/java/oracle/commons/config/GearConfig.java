/*
 * Adapts a gear's parsed configuration file to the CommonConfig interface, so shared process and
 * SQL code can run against a gear database. File-backed values are read under the given prefix
 * through CommonConfigUtils.getValueOrDefault, with "N/A" as the fallback. Oracle base paths come
 * from the gear, with index 0 for the source and 1 for the target. Identity values are chained:
 * the database name and unique name both resolve to the SID. testConnection feeds these values to
 * ExecuteProcess and ExecuteSql to classify reachability, and every accessor not backed by the
 * file or a fixed value throws IllegalStateException.
 */
package oracle.commons.config;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.pojos.TuneSetting;

public class GearConfig implements CommonConfig {

    /**
     * Supplies the parser, the Oracle base paths and the optional target CDB parameter name.
     */
    private final CommonGear<?,?,?,?> gear;
    /**
     * Fetched from the gear once, at construction, and shared by every file-backed getter, so the
     * parser the gear returns at that moment is the one used for this object's whole life.
     */
    private final FileParser fileParser;
    /**
     * Scopes every file lookup and every Oracle base query made through the gear.
     */
    private final String prefix;

    public GearConfig(CommonGear<?,?,?,?> gear, String prefix) {
        this.gear = gear;
        this.fileParser = gear.getConfigFileParser();
        this.prefix = prefix;
    }
    /**
     * Result of testConnection, naming the stage that failed: the OS process, the login, or the
     * query.
     */
    public enum ConnectionStatus {
        PROCESS_FAIL,
        PW_FAIL,
        SQL_FAIL,
        SUCCEED
    }

    /**
     * Runs two stages in order and stops at the first failure. It first launches a silent SQL
     * process without login, in an environment built from this config and env. An IOException
     * there means the client process could not run, so no SQL is tried. It then runs a simple
     * query through ExecuteSql on the same selected database. Error code 1017 maps to PW_FAIL, and
     * any other SQLException, for example code 942, maps to SQL_FAIL. Exceptions other than
     * IOException and SQLException reach the caller.
     */
    public ConnectionStatus testConnection(ExecutionEnv.SelectDB env, UpgLogger logger) {
        try {
            new ExecuteProcess(ExecutionEnv.getEnv(this, env), logger).startSilentSqlProcessWithoutLogin();
        }catch(IOException e) {
            return ConnectionStatus.PROCESS_FAIL;
        }
        try {
            ExecuteSql.execFromSelectDB(logger, this, env).simpleQuery(null, "", false);
            return ConnectionStatus.SUCCEED;
        } catch(SQLException e){
            // ORA-01017: invalid username/password
            return e.getErrorCode() == 1017 ? ConnectionStatus.PW_FAIL : ConnectionStatus.SQL_FAIL;
        }
    }

    @Override
    public String getSid() {
        // Falls back to "N/A" through getValueOrDefault; getDbName and getDbUniqueName inherit
        // whatever this returns.
        return CommonConfigUtils.getValueOrDefault(fileParser, CommonConfigParameters.sid, prefix, "N/A");
    }

    @Override
    public String getSourceHome() {
        return CommonConfigUtils.getValueOrDefault(fileParser, CommonConfigParameters.sourceHome, prefix, "N/A");
    }

    @Override
    public String getSourceBase() {
        // Index 0 asks the gear for the source Oracle base; an empty result becomes "N/A".
        return gear.getOracleBase(prefix, 0).orElse("N/A");
    }

    @Override
    public String getSourceTnsAdminDir() {
        return CommonConfigUtils.getValueOrDefault(fileParser, CommonConfigParameters.sourceTnsAdminDir, prefix, "N/A");
    }

    @Override
    public String getSourceLdapAdminDir() {
        return CommonConfigUtils.getValueOrDefault(fileParser, CommonConfigParameters.sourceLdapAdminDir, prefix, "N/A");
    }

    @Override
    public String getTargetHome() {
        return CommonConfigUtils.getValueOrDefault(fileParser, CommonConfigParameters.targetHome, prefix, "N/A");
    }

    @Override
    public String getTargetBase() {
        // Index 1 selects the target side.
        return gear.getOracleBase(prefix, 1).orElse("N/A");
    }

    @Override
    public String getTargetTnsAdminDir() {
        // No separate target key is read, so the target TNS admin directory always equals the
        // source value, "N/A" included.
        return getSourceTnsAdminDir();
    }

    @Override
    public String getTargetLdapAdminDir() {
        // The LDAP admin directory is mirrored from the source in the same way.
        return getSourceLdapAdminDir();
    }

    @Override
    public boolean isCdb() {
        // Fixed to false, so any branch on container mode treats this database as non-CDB.
        return false;
    }

    @Override
    public String getDbName() {
        // The SID doubles as the database name: with sid "ORCL", both getDbName and
        // getDbUniqueName return "ORCL".
        return getSid();
    }

    @Override
    public String getDbUniqueName() {
        return getDbName();
    }

    @Override
    public String getLogDir() {
        // Logs always go to the shared temporary directory, whatever the prefix.
        return Constants.TMP_DIR;
    }

    @Override
    public String getCustomEnv() {
        return "N/A";
    }

    @Override
    public RACPojo getSourceCluster() {
        // Builds a new descriptor on every call, with an empty node list and "N/A" for the TNS
        // alias and the unique name; only the RAC type and the clusterware flag carry values.
        return new RACPojo.RACPojoBuilder()
                .nodes(Collections.emptyList())
                .dbType(DBType.RAC)
                .isClusterwareResource(true)
                .tnsRAC("N/A")
                .oracleUnqName("N/A")
                .build();
    }

    @Override
    public Optional<String> getOptionalTargetCdb() {
        // Returns empty if the gear names no target CDB parameter. Otherwise the prefixed value is
        // read, and "N/A", whether defaulted or written literally, is filtered out. For example, a
        // missing key yields "N/A" and then Optional.empty(), while "CDB1" yields
        // Optional.of("CDB1").
        return gear.getTargetCdbConfigParam()
                .map(param -> CommonConfigUtils.getValueOrDefault(fileParser, param, prefix, "N/A"))
                .filter(targetCdb -> !targetCdb.equals("N/A"));
    }

    /**
     * Like the many accessors below it, this throws IllegalStateException with no message, because
     * neither the file nor the gear supplies the value; callers get an unchecked exception, not a
     * default.
     */
    @Override
    public String getInstanceName() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceOrabaseHome() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isSourceOHReadOnly() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isSourceBaseConfigShared() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetOrabaseHome() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isTargetOHReadOnly() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isTargetBaseConfigShared() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<Container> getContainer(String conName) {
        throw new IllegalStateException();
    }

    @Override
    public Optional<Container> getInitialContainer(String conName) {
        throw new IllegalStateException();
    }

    @Override
    public CommonWorkOption getCommonWorkOption() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isContainerRoot(String conName) {
        throw new IllegalStateException();
    }

    @Override
    public String getTraceDir() {
        throw new IllegalStateException();
    }

    /**
     * The path map is never filled here, so reading, clearing or adding paths all throw, and this
     * object keeps no directory state.
     */
    @Override
    public Path getPath(Directory dir) {
        throw new IllegalStateException();
    }

    @Override
    public Map<Directory, String> getPathMap() {
        throw new IllegalStateException();
    }

    @Override
    public void clearPathMap() {
        throw new IllegalStateException();
    }

    @Override
    public void addPath(Directory pathName, Path pathValue) {
        throw new IllegalStateException();
    }

    @Override
    public List<Container> getPdbList() {
        throw new IllegalStateException();
    }

    @Override
    public List<Container> getContainerList() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isIncludeCDBRoot() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isIncludePDBSeed() {
        throw new IllegalStateException();
    }

    @Override
    public String getStartTime() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isRestoration() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDropGrp() {
        throw new IllegalStateException();
    }

    @Override
    public DbCpu getCpu() {
        throw new IllegalStateException();
    }

    @Override
    public String getCheckListFile() {
        throw new IllegalStateException();
    }

    @Override
    public String getNode() {
        throw new IllegalStateException();
    }

    /**
     * Any check runner that asks this config whether to run a check fails immediately.
     */
    @Override
    public boolean isRunCheck(Class<?> check) {
        throw new IllegalStateException();
    }

    @Override
    public String getWinCredential() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDeleteWinCredentialFile() {
        throw new IllegalStateException();
    }

    /**
     * Throws rather than returning an empty Optional, unlike getOptionalTargetCdb.
     */
    @Override
    public Optional<String> getTuneSetting(TuneSetting tuneSetting) {
        throw new IllegalStateException();
    }

    @Override
    public Optional<HcheckOption> getHcheckOption() {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getPdbNamesList(Enum<?> stage) {
        throw new IllegalStateException();
    }

    @Override
    public Function<Container, String> getPdbNameFunction(Enum<?> stage) {
        throw new IllegalStateException();
    }

    @Override
    public boolean isPatchingInNormalMode() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isPatch() {
        throw new IllegalStateException();
    }

    @Override
    public DbEdition getDbEdition() {
        throw new IllegalStateException();
    }

    @Override
    public DatabaseRole getDbRole() {
        throw new IllegalStateException();
    }

    @Override
    public Multimap<String, PatchRecord> getPatches() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceVersion() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceCompatible() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceOracleBaseConfig() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<String> getSourceService() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetVersion() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetOracleBaseConfig() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getBeforeAction() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getAfterAction() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getRevertBeforeAction() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getRevertAfterAction() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isClassicPreupgrade() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isGlobalUpgradeXML() {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getIgnoreErrorsAry() {
        throw new IllegalStateException();
    }

    @Override
    public List<ClonedDB> getClonedDBs() {
        throw new IllegalStateException();
    }

    @Override
    public Map<Container, ClonedDB> getCloneOptions() {
        throw new IllegalStateException();
    }

    /**
     * The non-optional target CDB accessor throws, so code that needs the target CDB here must use
     * getOptionalTargetCdb.
     */
    @Override
    public String getTargetCdb() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isTargetRemote() {
        throw new IllegalStateException();
    }

    @Override
    public String getRmanCatalogConnectString() {
        throw new IllegalStateException();
    }

    @Override
    public String getEmcliPath() {
        throw new IllegalStateException();
    }

    @Override
    public String getEmTargetName() {
        throw new IllegalStateException();
    }

    @Override
    public String getEmBlackoutSuffix() {
        throw new IllegalStateException();
    }

    /**
     * Always empty, whatever the prefix field holds; that field only scopes the file and Oracle
     * base lookups.
     */
    @Override
    public Optional<String> getPrefix() {
        return Optional.empty();
    }

    @Override
    public boolean isSkipTdeKeyImport() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isWinHomeVirtualAccount() {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getRacHostNames() {
        throw new IllegalStateException();
    }

    /**
     * Fixed answer that needs no configuration; isDownload below is likewise always false.
     */
    @Override
    public boolean isActiveDataGuard() {
        return false;
    }

    @Override
    public Optional<String> getCreateListener() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDownload() {
        return false;
    }

    @Override
    public String getParallelStatsDegree() {
        throw new IllegalStateException();
    }

    @Override
    public RacRollingOptions getRacRollingOption() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<String> getDrainTimeOut() {
        throw new IllegalStateException();
    }

    /**
     * Always true, so blocking sessions are terminated with no configurable opt-out.
     */
    @Override
    public boolean isTerminateBlockingSessions() {
        return true;
    }
}
