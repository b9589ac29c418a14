/*
 * Moves the tnsnames network file from the source TNS admin directory to the target one after an
 * upgrade, on the local node and on cluster nodes. AbstractFSStep receives NetworkFile.TNSNAMES
 * and both directories and provides the shared fields used below. For each instance, a copy method
 * assembles a merge orchestrator from a validator, a terraformer, a linear merger, an Oracle home
 * updater and a replacer. All of these hold the same freshly created IFileNode list, so they share
 * one view of the file tree. Only the validator, terraformer and replacer change between the local
 * and cluster methods, the cluster ones taking the target Instance.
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
 * Class for handling the TnsNames file post file system upgrade steps.
 */
public class TnsNames extends AbstractFSStep {

  /**
   * TnsNames class constructor
   *
   * @param uc - Upgrade configuration
   * @param logger - Logger object
   * @param jobId -  Job ID
   */
  public TnsNames(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
    // Binds the TNSNAMES file kind to the source and target TNS admin directories taken from the
    // configuration at construction.
    super(uc, logger, jobId, NetworkFile.TNSNAMES, uc.getSourceTnsAdminDir(),
        uc.getTargetTnsAdminDir());
  }

  /**
   * Helper method to start a single node file copy operation 
   * to the target location. This instance specific method uses 
   * the factory pattern approach and creates an 
   * instance of an {@link Orchestrable} which is in charge of
   * orchestrating the operations in the correct order. 
   * <br /> 
   * The client specifies the behavior of the object based on the instance state
   *
   * @param instance - Current instance
   */
  @Override
  public void copyFileToTargetLocal(final Instance instance) {
    this.logger.infoBoth("START");
    // Created anew on every call, so the tree gathered for one instance never carries over into
    // another instance's run.
    final List<IFileNode> tnsNamesTree = new ArrayList<>();
    // The same list reference goes to all five stages; the merger also gets the upgrade node and
    // networkFile.val(), and the local flusher uses the configured instance name, not the instance
    // argument.
    final Orchestrable orchestrator = FsOrchestratorBuilder
        .newMergeBuilder().exceptionsMap(this.exceptionMap)
        .validator(new IFilesLocalValidator(this.uc, this.logger, this.sourceFstabDir, this.targetFstabDir,
            this.networkFile, tnsNamesTree))
        .terraformer(new IFileLocalTerraformer(this.uc, this.logger, tnsNamesTree))
        .merger(new IFileLinearMerger(this.logger, instance, this.uc.getUpgradeNode(), getJob(),
            this.networkFile.val(), tnsNamesTree))
        .contentUpdater(new IFileOHUpdater(this.logger, this.uc, instance, tnsNamesTree))
        .fsReplacer(new IFileLocalFlusher(this.logger, this.uc.getInstanceName(), tnsNamesTree)).build();

    orchestrator.processFile();
    this.logger.infoBoth("END");
  }

  /**
   * Helper method to start a cluster node file copy operation.
   * This cluster specific method uses the factory pattern approach and creates 
   * an instance of an {@link Orchestrable} which is in 
   * charge of orchestrating the operations in the correct order. 
   * <br /> 
   * The client specifies the behavior of the object based on the instance state
   *
   * @param instance - Current instance
   */
  @Override
  public void copyFileToTargetRemote(final Instance instance) {
    this.logger.infoBoth("START");
    // Per-call list shared only by the stages of the cluster orchestrator built below.
    final List<IFileNode> tnsNamesTree = new ArrayList<>();
    // Cluster variant: the validator, terraformer and replacer also receive the target Instance,
    // while the merger and Oracle home updater match the local method.
    final Orchestrable orchestrator = FsOrchestratorBuilder
        .newMergeBuilder().exceptionsMap(this.exceptionMap)
        .validator(new IFileClusterValidator(this.uc, this.logger, this.sourceFstabDir, this.targetFstabDir,
            this.networkFile, tnsNamesTree, instance))
        .terraformer(new IFileClusterTerraformer(this.uc, this.logger, tnsNamesTree, instance))
        .merger(new IFileLinearMerger(this.logger, instance, this.uc.getUpgradeNode(), getJob(),
            this.networkFile.val(), tnsNamesTree))
        .contentUpdater(new IFileOHUpdater(this.logger, this.uc, instance, tnsNamesTree))
        .fsReplacer(new IFileClusterReplacer(this.logger, this.uc.getInstanceName(), tnsNamesTree, instance)).build();

    orchestrator.processFile();
    this.logger.infoBoth("END");
  }

}
