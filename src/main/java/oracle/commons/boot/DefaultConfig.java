/*
 * Implements CommonConfig with almost every accessor throwing IllegalStateException, so any
 * attempt to read a database, home, path or action setting fails at once. Six methods return
 * neutral answers instead. getTuneSetting and getPrefix return an empty Optional.
 * isSkipTdeKeyImport, isActiveDataGuard and isDownload return false. isTerminateBlockingSessions
 * returns true. The class holds no fields, so every instance behaves the same, and being
 * package-private it can only be created inside its own package.
 */
package oracle.commons.boot;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Default "not implemented" config implementation.
 */
class DefaultConfig implements CommonConfig {

  /**
   * Throws with no message, so the stack trace is the only sign of which setting was read; the
   * same holds for every throwing accessor below.
   */
  @Override
  public String getSid() {
    throw new IllegalStateException();
  }

  @Override
  public String getDbName() {
    throw new IllegalStateException();
  }

  @Override
  public String getDbUniqueName() {
    throw new IllegalStateException();
  }

  @Override
  public String getInstanceName() {
    throw new IllegalStateException();
  }

  /**
   * Boolean queries throw rather than default to false, so an unset config is never reported as a
   * non-CDB.
   */
  @Override
  public boolean isCdb() {
    throw new IllegalStateException();
  }

  @Override
  public String getLogDir() {
    throw new IllegalStateException();
  }

  /**
   * Throws instead of returning Optional.empty(), unlike getTuneSetting and getPrefix, so an
   * Optional return type does not mean an empty default in this class.
   */
  @Override
  public Optional<String> getOptionalTargetCdb() {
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
  public String getCustomEnv() {
    throw new IllegalStateException();
  }

  @Override
  public CommonWorkOption getCommonWorkOption() {
    throw new IllegalStateException();
  }

  /**
   * Throws for every container name, including null, because nothing is checked before the throw.
   */
  @Override
  public boolean isContainerRoot(String conName) {
    throw new IllegalStateException();
  }

  @Override
  public String getTraceDir() {
    throw new IllegalStateException();
  }

  @Override
  public Path getPath(Directory dir) {
    throw new IllegalStateException();
  }

  @Override
  public Map<Directory, String> getPathMap() {
    throw new IllegalStateException();
  }

  /**
   * Mutators throw as well; there is no map here to clear or add to, so callers cannot build one
   * up on this object.
   */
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
   * Throws for any check class, so no check can be asked here whether it should run.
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
   * One of the six non-throwing methods: every tune setting reads as unset, so callers get
   * whatever they do for an empty Optional instead of an exception.
   */
  @Override
  public Optional<String> getTuneSetting(TuneSetting tuneSetting) {
    return Optional.empty();
  }

  @Override
  public Optional<HcheckOption> getHcheckOption() {
    throw new IllegalStateException();
  }

  /**
   * Both stage-based lookups throw whatever stage enum is passed, so neither PDB names nor a name
   * function can be taken from this object.
   */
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
  public String getSourceHome() {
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
  public String getSourceBase() {
    throw new IllegalStateException();
  }

  @Override
  public String getSourceOrabaseHome() {
    throw new IllegalStateException();
  }

  @Override
  public String getSourceOracleBaseConfig() {
    throw new IllegalStateException();
  }

  @Override
  public String getSourceTnsAdminDir() {
    throw new IllegalStateException();
  }

  @Override
  public String getSourceLdapAdminDir() {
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
  public DbEdition getDbEdition() {
    throw new IllegalStateException();
  }

  @Override
  public DatabaseRole getDbRole() {
    throw new IllegalStateException();
  }

  /**
   * Throws rather than returning an empty multimap, so code that loops over patches must not reach
   * this object.
   */
  @Override
  public Multimap<String, PatchRecord> getPatches() {
    throw new IllegalStateException();
  }

  @Override
  public RACPojo getSourceCluster() {
    throw new IllegalStateException();
  }

  @Override
  public Optional<String> getSourceService() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetHome() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetVersion() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetBase() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetOrabaseHome() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetOracleBaseConfig() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetTnsAdminDir() {
    throw new IllegalStateException();
  }

  @Override
  public String getTargetLdapAdminDir() {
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
   * Throws, like getOptionalTargetCdb, so neither the plain nor the Optional form of the target
   * CDB is available.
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
   * Empty rather than throwing, so callers that add a prefix when one is present simply add none.
   */
  @Override
  public Optional<String> getPrefix() {
    return Optional.empty();
  }

  /**
   * False, so TDE key import is never reported as skipped; this returns a value where the other
   * target and source flags throw.
   */
  @Override
  public boolean isSkipTdeKeyImport() {
    return false;
  }

  @Override
  public List<String> getRacHostNames() {
    throw new IllegalStateException();
  }

  /**
   * False instead of throwing, so a role query here always reads as not Active Data Guard.
   */
  @Override
  public boolean isActiveDataGuard() {
    return false;
  }

  @Override
  public boolean isWinHomeVirtualAccount() {
    throw new IllegalStateException();
  }

  @Override
  public Optional<String> getCreateListener() {
    throw new IllegalStateException();
  }

  /**
   * Return false: do not download
   */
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
   * The only method that returns true; it agrees with the YES default given for
   * datapatch_terminate_blocking_sessions in CommonConfigParameters.
   */
  @Override
  public boolean isTerminateBlockingSessions() {
    return true;
  }

}
