/*
 * Reports a keystore conflict before patching when TDE is in use: the source and target wallet
 * locations differ, and the target location already holds an EWALLET or CWALLET file. checkCode
 * wraps that comparison in a function over a Wallet. copyFileFail prepares the Wallet and then
 * applies the function: it returns early where the check does not apply, copies the target
 * sqlnet.ora into the prechecks directory, points the target environment's TNS_ADMIN at that copy,
 * and deletes the copy afterwards.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.function.Function;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreStatus;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "03/04/22")
public class keystore_conflict<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<UpgradeConfig, STAGE, CONTEXT, JOB> {

  private static final Language lang = Language.getInstance();

  /**
   * Registers an ERROR-level precheck for AUTOPATCH runs, with no lower or upper version bound,
   * not run per PDB and not fixable.
   */
  public keystore_conflict(CommonChecksEngine<UpgradeConfig, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.ERROR;
    runScope = CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException, IOException, CommonException {
    // File existence is checked only on the target side; the source location is used only in the
    // inequality test, so identical locations never report a conflict even when wallet files
    // exist.
    Function<Wallet, Action> walletFileFunc = (wallet) -> {
      ExecutionEnv sourceEnv = wallet.getSourceEnv();
      ExecutionEnv targetEnv = wallet.getTargetEnv();
      AnyFile sourceDir = AnyFile.newFile(Paths.get(wallet.getWalletLocation(sourceEnv)));
      AnyFile targetDir = AnyFile.newFile(Paths.get(wallet.getWalletLocation(targetEnv)));

      boolean eWalletExists = AnyFile.exists(WalletFile.EWALLET.getAnyFile(targetDir.toString(), targetEnv, logger));
      boolean cWalletExists = AnyFile.exists(WalletFile.CWALLET.getAnyFile(targetDir.toString(), targetEnv, logger));
      boolean targetFilesExist = eWalletExists || cWalletExists;

      logger.debug("[" + sourceDir + "]");
      logger.debug("[" + targetDir + "]");
      logger.debug("[" + targetFilesExist + "]");

      // Example: source /a/wallet, target /b/wallet and only the CWALLET file present give
      // '/b/wallet#' followed by the C_ORACLE_VERSION_REPORT value.
      if (!sourceDir.equals(targetDir) && targetFilesExist) {
        return Action.newJavaResult(targetDir + "#" + engine.val("C_ORACLE_VERSION_REPORT"));
      }
      return Action.newJavaResult("SUCCESS");
    };

    return copyFileFail(walletFileFunc, (UpgradeConfig) config, getJob(), engine, sql, logger);
  }

  /**
   * Static and synchronized, so within one JVM only one caller at a time runs the delete, copy,
   * modify and delete steps on the temporary sqlnet.ora.
   */
  static synchronized Action copyFileFail(Function<Wallet, Action> walletFileFunc, UpgradeConfig config, CommonJob<?, ?, ?> job, CommonChecksEngine<?, ?, ?, ?> engine, ExecuteSql sql, UpgLogger logger) throws SQLException, IOException, CommonException {
    // The plugin-before-upgrade and same-version PDB work options skip the check with SUCCESS, as
    // does a database with no TDE in any container.
    if (config.getCommonWorkOption().pluginBeforeUpgrade() || config.getCommonWorkOption() == WorkOption.sameverpdb) {
      return Action.newJavaResult("SUCCESS");
    }
    if (engine.isTdeInUseInAnyContainer() == false) {
      return Action.newJavaResult("SUCCESS");
    }

    KeyStoreDetails details = KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger);
    KeyStoreStatus status = details.getDerivedStatus();

    // Failure states as judged by no_keystore_files, and unsupported keystore types, also yield
    // SUCCESS, so only a usable keystore reaches the file comparison.
    if (no_keystore_files.statusFailure(status) || status == KeyStoreStatus.UNSUPPORTED_TYPE) {
      return Action.newJavaResult("SUCCESS");
    }

    Path targetSqlnet = Paths.get(config.getTargetTnsAdminDir(), NetworkFile.SQLNET.val());
    Path tmpSqlnet = config.getPath(Directory.PRECHECKS_DIR).resolve(NetworkFile.SQLNET.val());

    // Files.copy below does not replace an existing file, so a copy left over from an earlier run
    // must be removed first or the copy would throw.
    boolean deleteStatusBefore = Files.deleteIfExists(tmpSqlnet);
    logger.info(lang.entxt("LOG_ONE_VALUE", deleteStatusBefore));

    try {
      // If the target has no sqlnet.ora, nothing is copied and the temporary location starts
      // without one.
      if (Files.exists(targetSqlnet)) {
        Files.copy(targetSqlnet, tmpSqlnet);
      }
      ExecutionEnv sourceEnv = ExecutionEnv.getSourceEnv(config);
      // Only the target environment's TNS_ADMIN is redirected, to the directory holding the copy;
      // the source environment keeps its normal settings.
      ExecutionEnv targetEnv = new ExecutionEnv.ExecutionEnvBuilder(config, ExecutionEnv.SelectDB.TARGET).tnsAdmin(tmpSqlnet.getParent().toString()).build();
      Instance localInstance = config.getSourceCluster().getLocalNode(config);

      Wallet wallet = new Wallet(config, logger, job.getJobId(), sourceEnv, targetEnv);
      wallet.modifySqlNetLocally(localInstance);

      if (Settings.getInstance().isDebug()) {
        logger.debug(Utilities.readFile(tmpSqlnet.toString()));
      }

      return walletFileFunc.apply(wallet);
    } finally {
      boolean deleteStatusAfter = Files.deleteIfExists(tmpSqlnet);
      logger.info(lang.entxt("LOG_ONE_VALUE", deleteStatusAfter));
    }
  }
}
