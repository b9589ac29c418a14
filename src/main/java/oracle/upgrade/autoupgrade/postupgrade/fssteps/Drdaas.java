/*
 * Carries the files under drdaas/admin from the source Oracle base home to the target base home on
 * each node, merging rather than moving them. Each copy method builds a merge orchestrator from a
 * validator, a terraformer, a LinearMerger, the post-upgrade content updater and a writer that
 * puts the result in place. The local and remote forms differ only in the validator, terraformer
 * and writer. Errors are collected in the step's shared exception map.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.LinearMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.OHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFilesValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFilesValidator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Drdaas extends AbstractFSStep {
         
	public Drdaas(UpgradeConfig uc, UpgLogger logger, int jobId) {
		// The sub-directory nests under both base homes, so a base home /u01/base resolves to
		// /u01/base/drdaas/admin.
		super(uc, logger, jobId, 
                        NetworkFile.DRDAAS, 
                        "drdaas/admin",
                        uc.getSourceOrabaseHome(),
                        uc.getTargetOrabaseHome());
	}
        
	@Override
	public void copyFileToTargetLocal(Instance instance) {
		logger.infoBoth("START");
                Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                    .exceptionsMap(exceptionMap)
                    .validator(new LocalFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile))
                    .terraformer(new LocalTerraformer(uc, logger, networkFile))
                    .merger(new LinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val()))
                    .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                    .fsReplacer(new LocalFlusher(logger, uc.getInstanceName()))
                    .build();
                orchestrator.processFile();                
		logger.infoBoth("END");
	}
	
	@Override
	public void copyFileToTargetRemote(Instance instance) {
		logger.infoBoth("START");
                Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                    .exceptionsMap(exceptionMap)
                    .validator(new ClusterFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, instance))
                    .terraformer(new ClusterTerraformer(uc, logger, networkFile, instance))
                    .merger(new LinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val()))
                    .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                    .fsReplacer(ClusterReplacer.newInstance(logger, instance, getJob()))
                    .build();
                orchestrator.processFile();                
		logger.infoBoth("END");
	}
}
