package oracle.upgrade.autoupgrade.utils.wallet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.WalletSqlNetMerger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1712;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The software keystore (wallet) of a job's database, as the source home and the target home see it:
 * merges the wallet entries of the source sqlnet.ora into the target one and copies the wallet files
 * into the directory the target home reads, recording each copied file in the job context so that a
 * restore removes it ({@link oracle.upgrade.autoupgrade.utils.rollback.fs.WalletRemoval}).
 */
public class Wallet extends BackBone
{
  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final ExecutionEnv sourceEnv;
  private final ExecutionEnv targetEnv;
  private final WalletUtilities walletUtilities;

  /**
   * Wallet of the job seen from the source and the target homes of the configuration.
   *
   * @param uc     configuration of the job
   * @param logger to use for logging
   * @param jobId  the job
   */
  public Wallet(final UpgradeConfig uc, final UpgLogger logger, final int jobId)
  {
    this(uc, logger, jobId, ExecutionEnv.getSourceEnv(uc), ExecutionEnv.getTargetEnv(uc));
  }

  /**
   * @param uc        configuration of the job
   * @param logger    to use for logging
   * @param jobId     the job
   * @param sourceEnv environment of the source home
   * @param targetEnv environment of the target home
   */
  public Wallet(final UpgradeConfig uc, final UpgLogger logger, final int jobId, final ExecutionEnv sourceEnv,
                final ExecutionEnv targetEnv)
  {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
    this.sourceEnv = sourceEnv;
    this.targetEnv = targetEnv;
    this.walletUtilities = new WalletUtilities(uc, logger);
  }

  /**
   * Name of the job context entry recording a wallet file copied for an instance.
   *
   * @param uc       configuration of the job
   * @param instance the instance
   * @param kind     which file, and whether it replaced an existing one
   * @return the context key
   */
  public static String getContextKey(final UpgradeConfig uc, final Instance instance, final RollBackList kind)
  {
    return kind.createPrefix(uc.getDbName() + "_" + instance.getInstanceName());
  }

  public ExecutionEnv getSourceEnv()
  {
    return sourceEnv;
  }

  public ExecutionEnv getTargetEnv()
  {
    return targetEnv;
  }

  /**
   * @param env environment of a home
   * @return the wallet directory that home reads
   */
  public String getWalletLocation(final ExecutionEnv env)
  {
    return walletUtilities.getWalletLocation(env);
  }

  /**
   * Adds to the sqlnet.ora file of the target environment the wallet entries of the source
   * sqlnet.ora file that it lacks, on the local node.
   *
   * @param localInstance the instance of the local node
   * @throws IOException when a file can not be read or written
   */
  public void modifySqlNetLocally(final Instance localInstance) throws IOException
  {
    mergeSqlNet(targetEnv, localInstance);
  }

  /**
   * Adds to the sqlnet.ora file an environment reads the wallet entries of the source sqlnet.ora
   * file that it lacks.
   *
   * @param env           environment whose sqlnet.ora file is changed (created when missing)
   * @param localInstance the instance of the local node
   * @throws IOException when a file can not be read or written
   */
  private void mergeSqlNet(final ExecutionEnv env, final Instance localInstance) throws IOException
  {
    logger.info(lang.entxt("START"));
    final String targetDir = env.getTNSAdmin()
        .orElse(Paths.get(env.getOracleHome(), "network", "admin").toString());
    final Path targetSqlNet = Paths.get(targetDir, NetworkFile.SQLNET.val());
    final Path sourceSqlNet = Paths.get(SqlNetFile.getNewInstance(sourceEnv, logger).toString());
    if (!Files.exists(sourceSqlNet)) {
      logger.info(lang.entxt("END"));
      return;
    }
    if (!Files.exists(targetSqlNet)) {
      Files.createDirectories(targetSqlNet.getParent());
      Files.createFile(targetSqlNet);
    }
    final WalletSqlNetMerger merger = new WalletSqlNetMerger(uc, logger, localInstance, getJob(),
        NetworkFile.SQLNET.val(), new StringBuilder());
    merger.setReferencePath(targetSqlNet);
    merger.mergeFiles(sourceSqlNet, targetSqlNet, localInstance.getInstanceName());
    logger.info(lang.entxt("END"));
  }

  /**
   * Copies the wallet files from the directory the source home reads into the one the target home
   * reads (after the merge of the sqlnet.ora files), on every node of the database.
   *
   * @throws AutoUpgException when a file can not be copied
   */
  public void copyWallet() throws AutoUpgException
  {
    logger.info(lang.entxt("START"));
    final Path sourceDir = Paths.get(getWalletLocation(sourceEnv));
    final Path targetDir;
    try {
      targetDir = Paths.get(getMergedTargetLocation());
    }
    catch (IOException e) {
      throw new UPG1712(e);
    }
    logger.info(lang.entxt("LOG_ONE_VALUE", sourceDir.toString()));
    logger.info(lang.entxt("LOG_ONE_VALUE", targetDir.toString()));
    if (sourceDir.normalize().equals(targetDir.normalize())) {
      logger.info(lang.entxt("END"));
      return;
    }
    final Instance localInstance = uc.getRACInfo().getLocalNode(uc);
    for (WalletFile walletFile : WalletFile.values()) {
      final Path source = walletFile.getFileName(sourceDir.toString());
      if (!Files.exists(source)) {
        continue;
      }
      final Path target = walletFile.getFileName(targetDir.toString());
      final boolean override = Files.exists(target);
      try {
        Files.createDirectories(targetDir);
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
      catch (IOException e) {
        throw new UPG1712(e);
      }
      addJobContext(getContextKey(uc, localInstance, kindOf(walletFile, override)), target.toString());
      if (!uc.getRACInfo().isClusterwareResource() || uc.isTargetBaseConfigShared()) {
        continue;
      }
      for (Instance instance : uc.getRACInfo().getNodes()) {
        if (instance.isLocalNode(uc.getSID())) {
          continue;
        }
        try {
          final boolean remoteOverride = ClusterwareUtils.fileExists(target.toString(), instance.getHostName(), logger, uc);
          ClusterwareUtils.copyTo(target.toString(), target.toString(), instance.getHostName(), logger, uc);
          addJobContext(getContextKey(uc, instance, kindOf(walletFile, remoteOverride)), target.toString());
        }
        catch (CLU100 | IOException e) {
          throw new UPG1712(e);
        }
      }
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * @return the wallet directory the target home reads once the wallet entries of the source
   *     sqlnet.ora file are merged into its own (worked out on a copy of the target file)
   * @throws IOException when a file can not be read or written
   */
  private String getMergedTargetLocation() throws IOException
  {
    final Path tmpDir = Files.createTempDirectory("wallet-sqlnet");
    try {
      final Path targetSqlNet = Paths.get(SqlNetFile.getNewInstance(targetEnv, logger).toString());
      final Path tmpSqlNet = tmpDir.resolve(NetworkFile.SQLNET.val());
      if (Files.exists(targetSqlNet)) {
        Files.copy(targetSqlNet, tmpSqlNet);
      }
      final ExecutionEnv mergedEnv = new ExecutionEnv.ExecutionEnvBuilder(uc, ExecutionEnv.SelectDB.TARGET)
          .tnsAdmin(tmpDir.toString()).build();
      mergeSqlNet(mergedEnv, uc.getRACInfo().getLocalNode(uc));
      return getWalletLocation(mergedEnv);
    }
    finally {
      Files.deleteIfExists(tmpDir.resolve(NetworkFile.SQLNET.val()));
      Files.deleteIfExists(tmpDir);
    }
  }

  private static RollBackList kindOf(final WalletFile walletFile, final boolean override)
  {
    if (walletFile == WalletFile.EWALLET) {
      return override ? RollBackList.OVERRIDE_EWALLET : RollBackList.WALLET_EWALLET;
    }
    return override ? RollBackList.OVERRIDE_CWALLET : RollBackList.WALLET_CWALLET;
  }
}
