/*
 * Moves the file identified by NetworkFile.FIPS from the source Oracle base home to the target
 * base home on each node, using an atomic-move orchestrator. Local nodes get the local validator,
 * terraformer and undo-tracked replacer, and remote nodes get the cluster counterparts bound to
 * the instance. Undo records carry the file's id, so FsStepsUtils.execute can list them
 * afterwards.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Fips extends AbstractFSStep {
        
	public Fips(UpgradeConfig uc, UpgLogger logger, int jobId) {
                // The sub-directory nests under both base homes, so a base home /u01/base resolves
                // to /u01/base/ldap/admin.
                super(uc, logger, jobId, 
                        NetworkFile.FIPS, 
                        "ldap/admin",
                        uc.getSourceOrabaseHome(),
                        uc.getTargetOrabaseHome());
	}
        
	@Override
	public void copyFileToTargetLocal(Instance instance) {
		logger.infoBoth("START");
                Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                    .exceptionsMap(exceptionMap)
                    .validator(new LocalAtomicMoveValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile))
                    .terraformer(new LocalTerraformer(uc, logger, networkFile))
                    .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(), networkFile.val()))
                    .build();
                orchestrator.processFile();
		logger.infoBoth("END");
	}

	@Override
	public void copyFileToTargetRemote(Instance instance) {
	        logger.infoBoth("START");
                Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                    .exceptionsMap(exceptionMap)
                    .validator(new ClusterAtomicMoveValidator(logger, sourceFstabDir, targetFstabDir, networkFile, instance, uc))
                    .terraformer(new ClusterAtomicTerraformer(uc, logger, networkFile, instance))
                    .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), networkFile.val()))
                    .build();
                orchestrator.processFile();                
		logger.infoBoth("END");
	}
}
