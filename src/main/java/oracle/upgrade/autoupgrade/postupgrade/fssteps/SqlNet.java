/*
 * Carries the sqlnet network file from the source TNS admin directory to the target one after an
 * upgrade, for the local node and for cluster nodes. The constructor passes NetworkFile.SQLNET and
 * both directories to AbstractFSStep, which supplies the fields used here. Each copy method builds
 * a merge orchestrator whose validator, terraformer, linear merger, Oracle home updater and
 * replacer all receive the same new IFileNode list, so every stage works on the same list
 * contents. The two methods differ only in the validator, terraformer and replacer, which in the
 * cluster case also take the target Instance.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.IFileLinearMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.IFileClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.IFileLocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.IFileClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.IFileLocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.IFileOHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.IFileClusterValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.IFilesLocalValidator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class for handling the SqlNet file post file system upgrade steps.
 */
public class SqlNet extends AbstractFSStep {

  /**
   * SqlNet class constructor
   *
   * @param uc - Upgrade configuration
   * @param logger - Logger object
   * @param jobId -  Job ID
   */
  public SqlNet(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
    // Pairs the SQLNET file kind with the configuration's source and target TNS admin directories,
    // read once when the step is built.
    super(uc, logger, jobId, NetworkFile.SQLNET, uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
  }

  /**
   * Helper method to start a single node file copy operation.
   * This instance specific method uses the factory pattern approach and creates
   * an instance of an {@link Orchestrable} which will be in
   * charge of orchestrating the operations in the correct order.
   * <br /> 
   * The client specifies the behavior of the object based on the instance state
   *
   * @param instance - Current instance
   */
  @Override
  public void copyFileToTargetLocal(final Instance instance) {
    this.logger.infoBoth("START");
    // A new list for each call keeps the nodes collected for one instance apart from those of any
    // other instance.
    final List<IFileNode> sqlNetTree = new ArrayList<>();
    // The merger gets the upgrade node and the file name from networkFile.val(); the local flusher
    // writes under the configured instance name rather than the instance argument.
    final Orchestrable orchestrator = FsOrchestratorBuilder
        .newMergeBuilder().exceptionsMap(this.exceptionMap)
        .validator(new IFilesLocalValidator(this.uc, this.logger, this.sourceFstabDir, this.targetFstabDir,
            this.networkFile, sqlNetTree))
        .terraformer(new IFileLocalTerraformer(this.uc, this.logger, sqlNetTree))
        .merger(new IFileLinearMerger(this.logger, instance, this.uc.getUpgradeNode(), getJob(),
            this.networkFile.val(), sqlNetTree))
        .contentUpdater(new IFileOHUpdater(this.logger, this.uc, instance, sqlNetTree))
        .fsReplacer(new IFileLocalFlusher(this.logger, this.uc.getInstanceName(), sqlNetTree)).build();

    orchestrator.processFile();
    this.logger.infoBoth("END");
  }

  /**
   * Helper method to start a cluster node file copy operation.
   * This cluster specific method uses the factory pattern approach and creates
   * an instance of an {@link Orchestrable} which will be in
   * charge of orchestrating the operations in the correct order.
   * <br /> 
   * The client specifies the behavior of the object based on the instance state
   *
   * @param instance - Current instance
   */
  @Override
  public void copyFileToTargetRemote(final Instance instance) {
    this.logger.infoBoth("START");
    // This list is again created per call and shared by every stage of this one orchestrator.
    final List<IFileNode> sqlNetTree = new ArrayList<>();
    // Cluster variant: the validator, terraformer and replacer are given the target Instance,
    // while the merger and updater are built exactly as in the local method.
    final Orchestrable orchestrator = FsOrchestratorBuilder
        .newMergeBuilder().exceptionsMap(this.exceptionMap)
        .validator(new IFileClusterValidator(this.uc, this.logger, this.sourceFstabDir, this.targetFstabDir,
            this.networkFile, sqlNetTree, instance))
        .terraformer(new IFileClusterTerraformer(this.uc, this.logger, sqlNetTree, instance))
        .merger(new IFileLinearMerger(this.logger, instance, this.uc.getUpgradeNode(), getJob(),
            this.networkFile.val(), sqlNetTree))
        .contentUpdater(new IFileOHUpdater(this.logger, this.uc, instance, sqlNetTree))
        .fsReplacer(new IFileClusterReplacer(this.logger, this.uc.getInstanceName(), sqlNetTree, instance)).build();

    orchestrator.processFile();
    this.logger.infoBoth("END");
  }

}
