/*
 * Moves the files named in a per-SID list file from the source Oracle home to the target home on
 * each node. Both copy methods read the list, keep the lines that start with "ctx", and build one
 * atomic-move orchestrator per entry. The local and remote variants differ only in the validator,
 * terraformer and replacer they use. The replacer records undo entries tagged with the
 * CONTEXT_FILES id, which FsStepsUtils.execute later filters on. Failures inside an orchestrator
 * go to the shared exception map, while a failure to read the list file is only logged.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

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
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class CtxFiles extends AbstractFSStep {
        
        /**
         * The path is built from the temporary directory, for example
         * TEMP_DIR/ctx_move_text_file_list_orcl for SID orcl. The file must exist before either
         * copy method runs, otherwise nothing is moved.
         */
        private final Path textListFile;
        /**
         * The id that tags every undo record created by the replacers, so FsStepsUtils.execute can
         * pick these records out.
         */
        private final String fileId;
        private final UpgradeConfig uc;

	public CtxFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
               super(uc, logger, jobId, 
                    NetworkFile.CONTEXT_FILES,
                    uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
               this.textListFile = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), "ctx_move_text_file_list_" + uc.getSID());
               this.fileId = NetworkFile.CONTEXT_FILES.val();
               this.uc = uc;
	}
        
	@Override
	public void copyFileToTargetLocal(Instance instance) {
		logger.info(lang.entxt("START"));
                try {
                    // Only lines that begin with the exact lowercase prefix "ctx" are kept, so a
                    // line such as "CTX_x" or a blank line is skipped. An empty list leaves the
                    // loop with no work.
                    List<String> content = 
                            Files.readAllLines(this.textListFile, StandardCharsets.UTF_8).stream()
                                    .filter(s -> s.startsWith("ctx"))
                                    .collect(Collectors.toList());                   
                    for(String file : content) {
                       // Paths.get throws InvalidPathException for an entry it cannot parse. That
                       // is not an IOException, so it escapes this catch and reaches the handler
                       // in executeStep.
                       Path iFIle = Paths.get(file);
                       Path source = Paths.get(uc.getSourceHome());
                       Path target = Paths.get(uc.getTargetHome());
                       String fileName = iFIle.toString();
                       // A new orchestrator is built for each entry and shares the step's
                       // exception map; the validator receives both Oracle homes and the entry
                       // name.
                       Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                                .exceptionsMap(exceptionMap)
                                .validator(new LocalAtomicMoveValidator(uc, logger, source, target, fileName))
                                .terraformer(new LocalTerraformer(uc, logger, fileName))
                                .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(), fileId))
                                .build();                
                       orchestrator.processFile();
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }        
		logger.info(lang.entxt("END"));
	}
	
	@Override
	public void copyFileToTargetRemote(Instance instance) {
		logger.info(lang.entxt("START"));
                try {
                    List<String> content = 
                            Files.readAllLines(this.textListFile, StandardCharsets.UTF_8).stream()
                                    .filter(s -> s.startsWith("ctx"))
                                    .collect(Collectors.toList());  
                   // Uses the same filtering as the local path; the validator, terraformer and
                   // replacer take the remote instance so that the work targets that node.
                   for(String file : content) {
                       Path iFIle = Paths.get(file);
                       Path source = Paths.get(uc.getSourceHome());
                       Path target = Paths.get(uc.getTargetHome());
                       String fileName = iFIle.toString();
                       Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                                .exceptionsMap(exceptionMap)
                                .validator(new ClusterAtomicMoveValidator(logger, source, target, fileName, instance, uc))
                                .terraformer(new ClusterAtomicTerraformer(uc, logger, fileName, instance))
                                .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), fileId))
                                .build();
                       orchestrator.processFile();                   
                   }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }        
		logger.info(lang.entxt("END"));
	}
}
