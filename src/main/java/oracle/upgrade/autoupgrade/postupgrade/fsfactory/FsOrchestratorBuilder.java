/*
 * Collects the components for one of three file-processing flows and builds the matching
 * orchestrator. The private constructor fills every component with a Happy* default, a fresh
 * logger and an empty exception map, so a caller overrides only what it needs through the fluent
 * setters before calling build. Each orchestrator reads the components back through the getters in
 * its constructor and keeps the same object references. The static factory the caller picks fixes
 * the flow: merge, atomic move or file edit.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.util.HashMap;
import java.util.Map;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.HappyMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.Mergeable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.HappyReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.HappyTerraform;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.HappyUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.HappyValidator;

public class FsOrchestratorBuilder
{
    private FsVerifiable fsVerifiable;
    private Terraformable terraformable;
    private Updatable updatable;
    private Mergeable mergeable;
    private Replaceable replaceable;
    private UpgLogger logger;
    private Map<String, Exception> exceptionMap;
    /**
     * The static factory sets this once, and it decides which orchestrator build returns. None of
     * the setters can change it.
     */
    private final Type type;

    private FsOrchestratorBuilder(Type type)
    {
        this.fsVerifiable = new HappyValidator();
        this.terraformable = new HappyTerraform();
        this.updatable = new HappyUpdater();
        this.mergeable = new HappyMerger();
        this.replaceable = new HappyReplacer();
        this.logger = new UpgLoggerBuilder().create();
        this.exceptionMap = new HashMap<>();
        this.type = type;
    }

    public static FsOrchestratorBuilder newMergeBuilder(){
        return new FsOrchestratorBuilder(Type.MERGE);
    }

    public static FsOrchestratorBuilder newAtomicMoveBuilder(){
        return new FsOrchestratorBuilder(Type.ATOMIC_COPY);
    }

    public static FsOrchestratorBuilder newFileEditBuilder(){
        return new FsOrchestratorBuilder(Type.EDIT);
    }

    /**
     * Replaces the default map. Pass your own map to read the per-stage exceptions after
     * processFile, because the orchestrator stores this same reference.
     */
    public FsOrchestratorBuilder exceptionsMap(Map<String, Exception> exceptionMap){
        this.exceptionMap = exceptionMap;
        return this;
    }

    public FsOrchestratorBuilder logger(UpgLogger logger){
        this.logger = logger;
        return this;
    }

    public FsOrchestratorBuilder validator(FsVerifiable fsVerifiable){
        this.fsVerifiable = fsVerifiable;
        return this;
    }

    public FsOrchestratorBuilder terraformer(Terraformable terraform){
        this.terraformable = terraform;
        return this;
    }

    public FsOrchestratorBuilder merger(Mergeable mergeable) {
        this.mergeable = mergeable;
        return this;
    }

    /**
     * For the edit flow the object passed here must also implement Editable, because
     * FileEditOrchestrator casts it.
     */
    public FsOrchestratorBuilder contentUpdater(Updatable updatable){
        this.updatable = updatable;
        return this;
    }

    public FsOrchestratorBuilder fsReplacer(Replaceable fsReplacer){
        this.replaceable = fsReplacer;
        return this;
    }

    /**
     * Each call creates a new orchestrator, but every orchestrator from one builder shares its
     * component objects and exception map. Two of them therefore write into the same map.
     */
    public Orchestrable build(){
        switch (type){
            case EDIT:{
                return new FileEditOrchestrator(this);
            }
            case MERGE: {
                return new MergeOrchestrator(this);
            }
            case ATOMIC_COPY:{
                return new AtomicMoveOrchestrator(this);
            }
            // Reached only if Type gains a constant that the cases above do not handle.
            default:{
                throw new IllegalArgumentException(type.name());
            }
        }
    }

    public FsVerifiable getFsVerifiable(){
        return this.fsVerifiable;
    }

    public Updatable getUpdateable(){
        return this.updatable;
    }

    public Terraformable getTerraformable(){
        return this.terraformable;
    }

    public Replaceable getReplaceable(){
        return this.replaceable;
    }

    public Mergeable getMergeable(){
        return this.mergeable;
    }

    public UpgLogger getLogger(){
        return this.logger;
    }

    public Map<String, Exception> exceptionMap(){
        return this.exceptionMap;
    }

    private enum Type
    {
        EDIT, MERGE, ATOMIC_COPY
    }
}
