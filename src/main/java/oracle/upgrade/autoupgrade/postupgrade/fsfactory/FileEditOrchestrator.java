/*
 * Edits a file through a safe working copy. Validation supplies the source and target paths, and
 * terraforming produces a safe target copy plus the original target path. The editor then changes
 * the safe copy, using the original as its reference, and the replacer moves the edited copy over
 * the original. Each stage runs only if the previous continueExecution returned true; otherwise
 * that stage's exceptions go into the shared map and the flow stops. END is logged only after a
 * successful replace.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.nio.file.Path;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.Editable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;

public class FileEditOrchestrator implements Orchestrable
{
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Map<String, Exception> exceptionMap;
    private final FsVerifiable validator;
    private final Terraformable terraformer;
    private final Editable updater;
    private final Replaceable replacer;

    FileEditOrchestrator(FsOrchestratorBuilder builder)
    {
        // The cast throws ClassCastException while this orchestrator is being built unless the
        // Updatable given to the builder also implements Editable.
        updater = (Editable) builder.getUpdateable();
        validator = builder.getFsVerifiable();
        terraformer = builder.getTerraformable();
        replacer = builder.getReplaceable();
        logger = builder.getLogger();
        exceptionMap = builder.exceptionMap();
    }

    @Override
    public void processFile()
    {
        logger.info(lang.entxt("START"));
        if(validator.continueExecution()){
            terraformer.setSourcePath(validator.getSourcePath());
            terraformer.setTargetPath(validator.getTargetPath());
            if(terraformer.continueExecution()){
                // Edits go to the safe copy, so the original target stays untouched until the
                // replacer runs. A failed edit leaves the original as it was.
                Path pathBeingModified = terraformer.getSafeTargetPath();
                Path originalTarget = terraformer.getOriginalTargetPath();
                updater.setFileToUpdate(pathBeingModified);
                updater.setReferencePath(originalTarget);
                if(updater.continueExecution()){
                    replacer.setSource(pathBeingModified);
                    replacer.setTarget(originalTarget);
                    if(!replacer.continueExecution()){
                        exceptionMap.putAll(replacer.exceptions());
                    } else{
                        logger.info(lang.entxt("END"));
                    }
                } else{
                    exceptionMap.putAll(updater.exceptions());
                }
            } else{
                exceptionMap.putAll(terraformer.exceptions());
            }
        } else {
            exceptionMap.putAll(validator.exceptions());
        }
    }
}
