/*
 * Moves a file in three stages: a validator checks the job and supplies the source and target
 * paths, a terraformer turns them into a safe source copy and the original target path, and a
 * replacer puts the safe source in place of the original target. Each stage runs only if the
 * previous continueExecution returned true. Otherwise that stage's exceptions are copied into the
 * shared map and no later stage runs.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;

public class AtomicMoveOrchestrator implements Orchestrable
{
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * This is the same map instance the builder holds, so a caller that passed its own map through
     * the builder can read failures from it after processFile returns.
     */
    private final Map<String, Exception> exceptionMap;
    private final FsVerifiable verifiable;
    private final Terraformable terraformable;
    private final Replaceable replaceable;

    public AtomicMoveOrchestrator(FsOrchestratorBuilder builder)
    {
        logger = builder.getLogger();
        exceptionMap = builder.exceptionMap();
        verifiable = builder.getFsVerifiable();
        terraformable = builder.getTerraformable();
        replaceable = builder.getReplaceable();
    }

    @Override
    public void processFile()
    {
        logger.info(lang.entxt("START"));
        if(verifiable.continueExecution()){
            terraformable.setSourcePath(verifiable.getSourcePath());
            terraformable.setTargetPath(verifiable.getTargetPath());
            if(terraformable.continueExecution()){
                // In this flow the safe source copy, not a safe target copy, is what replaces the
                // original target.
                replaceable.setSource(terraformable.getSafeSourcePath());
                replaceable.setTarget(terraformable.getOriginalTargetPath());
                if(!replaceable.continueExecution()){
                    exceptionMap.putAll(replaceable.exceptions());
                }
                logger.info(lang.entxt("END"));
            } else{
                exceptionMap.putAll(terraformable.exceptions());
            }
        } else {
            exceptionMap.putAll(verifiable.exceptions());
        }
    }
}
