package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1512;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * Password file copy
 */
public class PasswordFileCopy extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final Path sourceDir;
    private final Path targetDir;
    private final String globalPasswordFileName;

    private final UpgradeConfig uc;
    private final UpgLogger logger; // dedicated logger for this step
    private final UpgLogger stageLogger;
    private String errorMessage;

    /**
     * @param uc
     *            UpgradeConfig
     * @param logger
     *            UpgLogger
     * @param jobId
     *            integer number
     */
    public PasswordFileCopy(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        String logsBase = uc.path(UpgradeDirectory.DRAIN_DIR.name());
        globalPasswordFileName = DrainUtils.getPasswordFileName(uc);
        String logName = globalPasswordFileName.toLowerCase(Locale.ENGLISH) + ".log";
        this.logger = UpgradeUtilities.createNonSharedLogger(logsBase, logName, uc.getSID());
        this.stageLogger = logger;
        this.sourceDir = Paths.get(uc.getSourceOracleBaseConfig(), DrainUtils.getDirectorySuffix());
        this.targetDir = Paths.get(uc.getTargetOracleBaseConfig(), DrainUtils.getDirectorySuffix());
    }

    /**
     * Copies the password file of the local node, building and orchestrating
     * the specific chain of action for that case
     *
     * @param instance
     *            the local node
     * @throws AutoUpgException
     *             on error
     */
    private void copyPasswordFileLocally(Instance instance) throws AutoUpgException {
        logger.infoBoth("START");
        String localPasswordFile = DrainUtils.getPasswordFileName(instance);
        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder().exceptionsMap(exceptionMap)
                .validator(new LocalAtomicMoveValidator(uc, logger, sourceDir, targetDir, localPasswordFile))
                .terraformer(new LocalTerraformer(uc, logger, localPasswordFile))
                .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(),
                        localPasswordFile))
                .build();
        orchestrator.processFile();
        succeedOrDie();
        logger.infoBoth("PASSWORD_FILE_COPY_SUCCEED");
        logger.infoBoth("END");
    }

    /**
     * Copies the password file of a remote node, building and orchestrating
     * the specific chain of action for that case
     *
     * @param instance
     *            the remote node
     * @throws AutoUpgException
     *             on error
     */
    private void copyPasswordFileOuterNode(Instance instance) throws AutoUpgException {
        logger.infoBoth("START");
        String localPasswordFile = DrainUtils.getPasswordFileName(instance);
        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder().exceptionsMap(exceptionMap)
                .validator(new ClusterAtomicMoveValidator(logger, sourceDir, targetDir, localPasswordFile, instance, uc))
                .terraformer(new ClusterAtomicTerraformer(uc, logger, localPasswordFile, instance))
                .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), localPasswordFile))
                .build();
        orchestrator.processFile();
        succeedOrDie();
        logger.infoBoth("PASSWORD_FILE_COPY_SUCCEED");
        logger.infoBoth("END");
    }

    /**
     * Checks if any exception was collected and fails the step if so
     *
     * @throws AutoUpgException
     *             with the first collected error
     */
    private void succeedOrDie() throws AutoUpgException {
        Iterator<Map.Entry<String, Exception>> exceptions = exceptionMap.entrySet().iterator();
        if (exceptions.hasNext()) {
            Map.Entry<String, Exception> e = exceptions.next();
            errorMessage = lang.txt("DRAIN_FAILED_DETAILS", "PASSWORD_FILE_COPY", e.getValue());
            throw (UPG1512) new UPG1512(e.getValue()).setStatusErrorMsg(errorMessage);
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        try {
            logger.info(lang.entxt("START"));
            stageLogger.info(lang.entxt("START"));
            // 1. determine the work needed for this instance
            // copy password file from source instance into target oracle home
            if (uc.getWorkOption() != WorkOption.unplugPlug && uc.getWorkOption() != WorkOption.unplugRelocate) {

                // We need to copy password file UNLESS it is in ASM
                boolean doNotCopyPwdFile = uc.getRACInfo().getPwFile().isPresent()
                        && (SpFileUtils.fileIsUnderASM(uc.getRACInfo().getPwFile().get()));
                // Early termination
                if (doNotCopyPwdFile) {
                    logger.infoBoth("PFC_M1");
                    return;
                }
                logger.infoBoth("PFC_M2");

                // 2. determine a series of action to be taken regarding the copy of this specific
                // file for each host
                for (Instance instance : uc.getRACInfo().getNodes()) {
                    if (instance.isLocalNode(uc.getSID())) {
                        copyPasswordFileLocally(instance);
                    } else {
                        copyPasswordFileOuterNode(instance);
                    }
                    // a shared target base config only needs one copy
                    if (uc.isTargetBaseConfigShared()) {
                        logger.info(lang.entxt("ORANFS_M1"));
                        break;
                    }
                }
                // 3. the work is being marked as done, let's save this and notify
                setChangedAndNotify();

                // Log what will be compensated
                for (Map.Entry<String, List<Undoable>> entry : getJob().getUndoContainer().undoActions().entrySet()) {
                    logger.info(lang.entxt("ORANFS_M2", entry.getKey()));
                    String text = entry.getValue().stream().filter(x -> x.fileId().startsWith(globalPasswordFileName))
                            .collect(Collectors.toList()).toString();
                    logger.info(text);
                }
                logger.info(lang.entxt("END"));
                stageLogger.info(lang.entxt("END"));
            }
        } finally {
            logger.stopLogger(); // close ASAP the local (process related) logger
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("PASSWORD_FILE_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
