package oracle.commons.pojo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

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
 * This interface reference values from the configuration file. It is supposed to be the same
 * across the project.
 */
public interface CommonConfig {

  /**
   * @return current processing oracle sid
   */
  String getSid();

  /**
   * @return current processing db name
   */
  String getDbName();

  /**
   * @return db unique name. Required for dataguard
   */
  String getDbUniqueName();


  /**
   * @return current processing instance name. Required for RAC
   */
  String getInstanceName();

  /**
   * @return true if the source database is CDB
   */
  boolean isCdb();

  /**
   * @return the log directory location
   */
  String getLogDir();

  /**
   * @return the target cdb, if any
   */
  Optional<String> getOptionalTargetCdb();

  /**
   * @return the final target CDB for the upgrade
   */
  String getTargetCdb();

  /**
   * The containers will have possibly new data after pdb renaming, so this method returns the
   * final version of the container. For the initial version use
   * {@link #getInitialContainer(String)}.
   *
   * @param conName final container
   * @return the final container
   */
  Optional<Container> getContainer(String conName);


  /**
   * The containers will have possibly new data after pdb renaming, so this method returns the
   * initial version of the container; pass the name inside the source and this method
   * will return the source container.
   *
   * @param conName the original container name
   * @return the source container
   */
  Optional<Container> getInitialContainer(String conName);

  /**
   * Get the custom environment settings
   *
   * @return custom environment settings as a string
   */
  String getCustomEnv();

  /**
   * @return upgrade work option
   */
  CommonWorkOption getCommonWorkOption();

  /**
   * Return true if the container name is CDB$ROOT
   *
   * @return boolean
   */
  boolean isContainerRoot(String conName);

  /**
   * @return the trace directory
   */
  String getTraceDir();

  /**
   * Get the path of the directory depending on the Directory provided.
   *
   * @param path computed directory enum path
   * @return the path of the given path
   */
  Path getPath(Directory path);

  /**
   * Get all the platform global directory paths
   *
   * @return map of directories to their paths
   */
  Map<Directory, String> getPathMap();

  /**
   * Clean all paths inside {@code CommonConfig}.
   */
  void clearPathMap();

  /**
   * Add the given path to path map
   *
   * @param directory enum path
   * @param dir       path
   */
  void addPath(Directory directory, Path dir);

  /**
   * @return all provided PDBs or all PDBs except seed and CDB$ROOT
   */
  List<Container> getPdbList();

  List<Container> getContainerList();

  /**
   * Should CDB$ROOT be also processed
   *
   * @return true for inclusion
   */
  boolean isIncludeCDBRoot();

  /**
   * @return true for inclusion of PDB$SEED
   */
  boolean isIncludePDBSeed();

  String getStartTime();

  boolean isRestoration();

  boolean isDropGrp();

  DbCpu getCpu();

  String getCheckListFile();

  String getNode();

  /**
   * Should not run the check with such class
   *
   * @param classInstance check class
   * @return false if we should force the skip of such check
   */
  boolean isRunCheck(Class<?> classInstance);

  /**
   * Windows credential to ship Windows directory from source to target, or bring it to source from
   * target!
   *
   * @return the windows credential
   */
  String getWinCredential();

  /**
   * @return true if the provided windows credential file to connect source and target should be
   * deleted
   */
  boolean isDeleteWinCredentialFile();

  /*******************************
   * Defines settings in {@code CommonConfig} requested by the {@code Tuning}
   *
   * @param setting
   * @return
   */
  Optional<String> getTuneSetting(TuneSetting setting);

  /*******************************
   * Defines settings in {@code CommonConfig} requested by the {@code HCheck}
   *
   * @return
   */
  Optional<HcheckOption> getHcheckOption();

  /*******************************
   * Defines the PDB name getter based on the stage and possible renaming.
   * You can get the name by passing the current stage.
   *
   * @param stage to be used
   * @return
   */
  Function<Container, String> getPdbNameFunction(Enum<?> stage);

  /**************************
   * Get a list with the PDB names applicable for that stage, considering possible renaming.
   *
   * @param stage stage for which the names are requested
   * @return list
   */
  List<String> getPdbNamesList(Enum<?> stage);

  boolean isPatchingInNormalMode();

  boolean isPatch();

  boolean isGlobalUpgradeXML();

  String getSourceHome();

  String getSourceVersion();

  String getSourceCompatible();

  String getSourceBase();

  String getSourceOrabaseHome();

  String getSourceOracleBaseConfig();

  String getSourceTnsAdminDir();

  String getSourceLdapAdminDir();

  boolean isSourceOHReadOnly();

  boolean isSourceBaseConfigShared();

  DbEdition getDbEdition();

  DatabaseRole getDbRole();

  Multimap<String, PatchRecord> getPatches();

  RACPojo getSourceCluster();

  Optional<String> getSourceService();

  String getTargetHome();

  String getTargetVersion();

  String getTargetBase();

  String getTargetOrabaseHome();

  String getTargetOracleBaseConfig();

  String getTargetTnsAdminDir();

  String getTargetLdapAdminDir();

  boolean isTargetOHReadOnly();

  boolean isTargetBaseConfigShared();

  UserAction getBeforeAction();

  UserAction getAfterAction();

  UserAction getRevertBeforeAction();

  UserAction getRevertAfterAction();

  boolean isClassicPreupgrade();

  // User specified ora errrors or job identifiers to ignore
  List<String> getIgnoreErrorsAry();

  List<ClonedDB> getClonedDBs();

  Map<Container, ClonedDB> getCloneOptions();

  boolean isTargetRemote();

  String getRmanCatalogConnectString();

  String getEmcliPath();

  String getEmTargetName();

  String getEmBlackoutSuffix();

  Optional<String> getPrefix();

  boolean isSkipTdeKeyImport();

  boolean isWinHomeVirtualAccount();

  List<String> getRacHostNames();

  boolean isActiveDataGuard();

  Optional<String> getCreateListener();

  boolean isDownload();

  // User chosen statistics paralelism degree
  String getParallelStatsDegree();

  // User option for Rac Rolling Mode
  RacRollingOptions getRacRollingOption();

  Optional<String> getDrainTimeOut();

  boolean isTerminateBlockingSessions();
}
