/*
 * Deletes wallet files recorded in the job context for each cluster node during a rollback.
 * runStep walks every node in the RAC info and looks up four context keys for each node, built by
 * Wallet.getContextKey. Found paths go either to a local delete or to a Clusterware remote delete.
 * The choice depends on whether the node runs this SID and on the removal option. Missing keys are
 * skipped, and delete failures are logged as warnings without stopping the remaining files.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Remove wallet located on local and remote nodes.
 */
public class WalletRemoval extends BackBone implements RestoreStep
{
  /**
   * Chooses which nodes are cleaned. With three nodes and LOCAL_AND_REMOTE, the running node's
   * files go through removeFile and the other two nodes go through remoteRemoveFile. LOCAL touches
   * only the running node, and REMOTE touches only the other two.
   */
  public enum RemovalOptions
  {
    LOCAL_AND_REMOTE,
    LOCAL,
    REMOTE
  }

  private final Language lang;
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final RemovalOptions option;

  /**
   * Defaults to cleaning both the running node and the remote nodes.
   */
  public WalletRemoval(final UpgradeConfig uc, final UpgLogger logger, final int jobId)
  {
    this(uc, logger, jobId, RemovalOptions.LOCAL_AND_REMOTE);
  }

  public WalletRemoval(final UpgradeConfig uc, final UpgLogger logger, final int jobId, final RemovalOptions option)
  {
    super(jobId);
    this.lang = Language.getInstance();
    this.uc = uc;
    this.logger = logger;
    this.option = option;
  }

  @Override
  public void runStep()
  {
    logger.info(lang.entxt("START"));
    for (final Instance instance : uc.getRACInfo().getNodes()) {
      final boolean isLocalNode = instance.isLocalNode(uc.getSID());
      final List<Optional<String>> wallets = new ArrayList<>();
      wallets.add(getJobContext(Wallet.getContextKey(uc, instance, RollBackList.WALLET_EWALLET)));
      wallets.add(getJobContext(Wallet.getContextKey(uc, instance, RollBackList.WALLET_CWALLET)));
      wallets.add(getJobContext(Wallet.getContextKey(uc, instance, RollBackList.OVERRIDE_EWALLET)));
      wallets.add(getJobContext(Wallet.getContextKey(uc, instance, RollBackList.OVERRIDE_CWALLET)));
      /*
       * LOCAL and LOCAL_AND_REMOTE: remove wallet on running instance 
       * REMOTE: do not remove wallet on running instance  
       * */
      if ((isLocalNode && option != RemovalOptions.REMOTE)) {
        walletRemovalLocal(wallets);
      }
      /*
       * REMOTE and LOCAL_AND_REMOTE: remove wallet on remote node 
       * LOCAL: do not remove wallet on remote nodes
       * */
      if ((!isLocalNode && option != RemovalOptions.LOCAL)) {
        walletRemoveRemote(wallets, instance);
      }
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Does nothing unless the database is registered as a Clusterware resource, so on other setups
   * remote wallet copies are left in place.
   */
  private void walletRemoveRemote(final List<Optional<String>> wallets, final Instance instance)
  {
    if (uc.getRACInfo().isClusterwareResource()) {
      wallets.forEach(wallet -> wallet.ifPresent(file -> remoteRemoveFile(file, instance.getHostName(), logger)));
    }
  }

  private void walletRemovalLocal(final List<Optional<String>> wallets)
  {
    wallets.forEach(wallet -> wallet.ifPresent(file -> removeFile(Paths.get(file))));
  }

  /**
   * An absent path returns silently, so rerunning the step after a partial cleanup logs no
   * warnings for files already gone.
   */
  private void removeFile(final Path path)
  {
    if (!Files.exists(path)) {
      return;
    }
    try {
      logger.info(lang.entxt("PR_M9", path.toString(), getJob().getJobId()));
      Files.delete(path);
    }
    catch (final IOException e) {
      logger.warn(lang.entxt("PR_M8", path.toString(), getJob().getJobId()), e);
    }
  }

  private void remoteRemoveFile(String path, String hostname, UpgLogger logger)
  {
    try {
      logger.info(lang.entxt("PR_M10", path, getJob().getJobId(), hostname));
      ClusterwareUtils.remoteDelete(path, hostname, logger, uc);
    }
    catch (CLU100 | IOException e) {
      logger.warn(lang.entxt("PR_M11", path, getJob().getJobId(), hostname), e);
    }
  }
}
