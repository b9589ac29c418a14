/*
 * Merges a source file into a safe copy of the target, edits the result and swaps it in for the
 * original. Validation yields the paths, and terraforming produces safe source and target copies
 * plus the original target path. The merger writes into the safe target, using the safe source and
 * the original as its reference. The updater then edits that same safe target, and the replacer
 * moves it over the original. The first stage whose continueExecution returns false has its
 * exceptions copied into the shared map, and the flow stops there.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.nio.file.Path;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.Mergeable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;

public class MergeOrchestrator implements Orchestrable
{
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Map<String, Exception> exceptionMap;
    private final FsVerifiable validator;
    private final Terraformable terraformer;
    private final Mergeable merger;
    private final Updatable updater;
    private final Replaceable replacer;

    MergeOrchestrator(FsOrchestratorBuilder builder)
    {
       this.updater = builder.getUpdateable();
       this.validator = builder.getFsVerifiable();
       this.terraformer = builder.getTerraformable();
       this.replacer = builder.getReplaceable();
       this.merger = builder.getMergeable();
       this.logger = builder.getLogger();
       this.exceptionMap = builder.exceptionMap();
    }

    @Override
    public void processFile()
    {
        logger.info(lang.entxt("START"));
        if(validator.continueExecution()){
            terraformer.setSourcePath(validator.getSourcePath());
            terraformer.setTargetPath(validator.getTargetPath());
            if(terraformer.continueExecution()){
                // Both the merger and the updater work on this safe copy, so a failure at either
                // stage leaves the original target unchanged.
                Path pathBeingModified = terraformer.getSafeTargetPath();
                Path originalTarget = terraformer.getOriginalTargetPath();
                merger.setSource(terraformer.getSafeSourcePath());
                merger.setTarget(pathBeingModified);
                merger.setReferencePath(originalTarget);
                if(merger.continueExecution()){
                    // Only the file to update is set here; in this flow the updater gets no
                    // reference path.
                    updater.setFileToUpdate(pathBeingModified);
                    if(updater.continueExecution()){
                        replacer.setSource(pathBeingModified);
                        replacer.setTarget(originalTarget);
                        if(!replacer.continueExecution()){
                            exceptionMap.putAll(replacer.exceptions());
                        } else{
                            // END is logged only when every stage, including the replace, has
                            // succeeded.
                            logger.info(lang.entxt("END"));
                        }
                    } else{
                        exceptionMap.putAll(updater.exceptions());
                    }
                } else{
                    exceptionMap.putAll(merger.exceptions());
                }
            } else{
                exceptionMap.putAll(terraformer.exceptions());
            }
        } else {
            exceptionMap.putAll(validator.exceptions());
        }
    }
}
