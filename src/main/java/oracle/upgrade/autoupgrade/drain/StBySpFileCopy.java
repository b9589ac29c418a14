package oracle.upgrade.autoupgrade.drain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalDGSpFileCopyValidator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2002;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Standby SPFile copy for the local instance, skipped when the database is a
 * clusterware resource
 */
public class StBySpFileCopy extends BackBone implements DrainStep {
    private final Language lang = Language.getInstance();

    private final UpgLogger drainLogger;
    private final UpgradeConfig uc;
    private final int jobId;
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private String errorMessage;

    /**
     * @param uc
     *            UpgradeConfig
     * @param logger
     *            UpgLogger
     * @param jobId
     *            integer number
     */
    public StBySpFileCopy(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.drainLogger = logger;
        this.jobId = jobId;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("START"));
        if (uc.getRACInfo().isClusterwareResource()) {
            drainLogger.info(lang.entxt("DG_SPFILE__COPY_NOT_NEEDED_RAC", jobId));
        } else {
            // only the instance local to this machine is handled
            Instance localInstance = uc.getRACInfo().getNodes().stream()
                    .filter(instance -> instance.isLocalNode(uc.getSID())).findAny().orElseThrow(UPG2002::new);
            copySpFileLocally(localInstance);
            drainLogger.info(lang.entxt("END"));
        }
    }

    /**
     * Copies a spfile locally, creating the orchestrator for it
     *
     * @param instance
     *            the instance whose spfile needs to be copied
     * @throws UPG2002
     *             on error
     *
     */
    private void copySpFileLocally(Instance instance) throws UPG2002 {
        drainLogger.infoBoth("START");
        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder().exceptionsMap(exceptionMap)
                .validator(new LocalDGSpFileCopyValidator(drainLogger, uc, instance, jobId))
                .terraformer(new LocalTerraformer(uc, drainLogger, "initializationFile.ora"))
                .fsReplacer(LocalReplacer.newInstance(drainLogger, uc.getInstanceName())).build();
        orchestrator.processFile();
        succeedOrDie();
        drainLogger.infoBoth("END");
    }

    /**
     * Checks if any exception was collected and fails the step if so
     *
     * @throws UPG2002
     *             the first collected error
     */
    private void succeedOrDie() throws UPG2002 {
        Iterator<Map.Entry<String, Exception>> exceptions = exceptionMap.entrySet().iterator();
        if (exceptions.hasNext()) {
            Map.Entry<String, Exception> e = exceptions.next();
            String errorText = lang.entxt("DG_SPFILE_GENERAL_ERROR", e.getValue());
            drainLogger.errorBoth(errorText);
            this.errorMessage = errorText;
            throw (UPG2002) e.getValue();
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_SPFILE_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
