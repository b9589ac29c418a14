/*
 * Backs up the server parameter files of the database instances as a drain step, and does nothing
 * when they are stored in ASM. If the source Oracle base config is on a shared file system, only
 * the local node is backed up. Otherwise each node in the RAC info is visited: local files are
 * backed up in place, and remote files are first copied to a temporary local path. The backup
 * names for each instance are serialized, base64-encoded and stored in the job context.
 * errorMessage keeps the first failure text for getErrorMessage.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1712;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

public class BackupSpFile extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Set by the node backup methods when they fail; executeStep only fills it while it is still
     * null, so the more specific node-level text wins.
     */
    private String errorMessage;

    public BackupSpFile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Candidate paths come from RollbackUtils.getFilesName. The list of backup names is saved even
     * when it is empty, so the context entry is written whenever no exception occurs.
     */
    private void backUpLocalNode(Instance instance) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        final List<Path> filesToBackUp = RollbackUtils.getFilesName(instance, uc, logger);
        final List<String> filesBackedUp = new ArrayList<>();
        for (Path file : filesToBackUp) {
            logger.info(lang.entxt("ROLLU_M6", file.toString()));
            // A missing file is skipped rather than treated as an error: with two candidates and
            // only one present, the saved list has one entry.
            if (!Files.exists(file)) {
                continue;
            }
            logger.info(lang.entxt("ROLLU_M7", file.toString()));
            filesBackedUp.add(RollbackUtils.backUpFile(file, instance, uc, logger));
        }
        // Only an IOException from saving is wrapped here; AutoUpgException from backUpFile
        // propagates unchanged to executeStep.
        try {
            saveListToContext(instance, filesBackedUp);
        } catch (IOException e) {
            errorMessage = lang.txt("DRAIN_FAILED_DETAILS", "backUpLocalNodeSpFile", e.getMessage());
            throw new UPG1712(e).setStatusErrorMsg(errorMessage);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Existence is checked on the instance's host through ClusterwareUtils. Each existing file is
     * copied into the same parent directory on this host and backed up from that copy.
     */
    private void backupRemoteNode(Instance instance) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        final List<Path> filesToBackUp = RollbackUtils.getFilesName(instance, uc, logger);
        final List<String> filesBackedUp = new ArrayList<>();
        try {
            for (Path file : filesToBackUp) {
                if (!ClusterwareUtils.fileExists(file.toString(), instance.getHostName(), logger, uc)) {
                    continue;
                }
                // The generated UUID prefix keeps the temporary copy from clashing with an
                // existing file of the same name in that directory.
                final Path tempName = Paths.get(file.getParent().toString(),
                        UpgradeUtilities.genUUID() + file.getFileName());
                try {
                    ClusterwareUtils.copyFrom(file.toString(),
                            tempName.toString(), instance.getHostName(), logger, uc);
                    filesBackedUp.add(RollbackUtils.backUpFile(tempName, instance, uc, logger));
                } finally {
                    Files.deleteIfExists(tempName);
                }
            }
            saveListToContext(instance, filesBackedUp);
        } catch (CLU100 | IOException e) {
            errorMessage = lang.txt("DRAIN_FAILED_DETAILS", "backUpRemoteNodeSpFile", e.getMessage());
            throw new UPG1712(e).setStatusErrorMsg(errorMessage);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Save List to context as an encoded string in base 64 format
     *
     * @param instance      instance whose name prefixes the context key
     * @param filesBackedUp list of files
     * @throws IOException in case of an IOException
     */
    private void saveListToContext(final Instance instance, final List<String> filesBackedUp)
            throws IOException {
        // The key is the SPFILE_BACK_UP prefix combined with the instance name, so each instance's
        // list is stored separately. Reading it back means decoding the base64 and then
        // deserializing.
        addJobContext(RollBackList.SPFILE_BACK_UP
                        .createPrefix(instance.getInstanceName()),
                UpgradeUtilities.bytesToBase64(ObjectSerializer.serialize(filesBackedUp)));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // With ASM storage the step ends here, writing no backups and no context entries.
        if (SpFileUtils.isASM(uc, logger)) {
            logger.info(lang.entxt("BPSF_M2"));
            return;
        }
        try {
            // On a shared file system the local node's files stand for every node, so only one
            // backup is taken.
            if (ClusterwareUtils.isSourceOrabaseConfigSharedFileSystem(uc, logger)) {
                logger.info(lang.entxt("BPSF_M6"));
                backUpLocalNode(uc.getRACInfo().getLocalNode(uc));
            } else {
                for (Instance instance : uc.getRACInfo().getNodes()) {
                    logger.info(lang.entxt("BPSF_M3", instance.getInstanceName()));
                    // Local versus remote is decided by matching each instance against the
                    // configured SID.
                    if (instance.isLocalNode(uc.getSID())) {
                        backUpLocalNode(instance);
                    } else {
                        backupRemoteNode(instance);
                    }
                }
            }
        } catch (Exception e) {
            if (errorMessage == null) {
                errorMessage = lang.txt("DRAIN_FAILED_DETAILS", "backUpSpFile", e.getMessage());
            }
            throw new UPG1712(e).setStatusErrorMsg(errorMessage);
        }

        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("BPSF_M1");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
