/*
 * Moves every mgw*.ora file found under mgw/admin in the source Oracle base home to the target
 * home after an upgrade, one file at a time. Both entry points list the matching regular files.
 * For each file they build an atomic-move orchestrator keyed by that file's name instead of by
 * networkFile, with a post-upgrade OHUpdater for content and an undo-tracking replacer, and call
 * processFile. The local path uses local validator, terraformer and replacer; the remote path
 * hands the Instance argument to the cluster version of each.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.dbupgrade.Utils;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.OHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Mgw extends AbstractFSStep {

    /**
     * Absolute directory that is scanned for files. It is built from the source home only, so both
     * the local and the remote path take their list of names from the source side as seen by this
     * process.
     */
    private final Path mgwDir;

    public Mgw(UpgradeConfig uc, UpgLogger logger, int jobId) {
        // The super call gets mgw/admin relative to each Oracle base home, the same path that
        // mgwDir spells out in separate segments.
        super(uc, logger, jobId, NetworkFile.MGW, "mgw/admin", uc.getSourceOrabaseHome(), uc.getTargetOrabaseHome());
        this.mgwDir = Paths.get(uc.getSourceOrabaseHome(), "mgw", "admin");
    }

    @Override
    public void copyFileToTargetLocal(Instance instance) {
        logger.infoBoth("START");
        try {
            // The filter keeps only regular files, so a directory whose name matches mgw*.ora is
            // not processed. An empty result builds no orchestrator, and only START and END are
            // logged.
            List<Path> fileList = Utils.searchFilesWithWildcard(mgwDir, "mgw*.ora").stream()
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            for (Path file : fileList) {
                // Only the bare file name is passed on, so each orchestrator handles exactly one
                // file.
                String initFileName = file.getFileName().toString();
                // The validator here takes the file name plus a false flag instead of a
                // NetworkFile.
                Orchestrable orchestrator = FsOrchestratorBuilder
                        .newAtomicMoveBuilder()
                        .exceptionsMap(exceptionMap)
                        .validator(new LocalAtomicMoveValidator(uc, logger, sourceFstabDir, targetFstabDir, initFileName, false))
                        .terraformer(new LocalTerraformer(uc, logger, initFileName))
                        .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                        .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(), initFileName))
                        .build();
                orchestrator.processFile();
            }
        } catch (IOException e) {
            // An IOException raised inside the try block, such as from the wildcard search, ends
            // the loop at that point. Files already processed stay processed and later ones are
            // skipped. A warning is logged and the method goes on to END instead of failing.
            logger.warnBoth(e.getMessage(), e);
        }
        logger.infoBoth("END");
    }

    @Override
    public void copyFileToTargetRemote(Instance instance) {
        logger.infoBoth("START");
        try {
            List<Path> fileList = Utils.searchFilesWithWildcard(mgwDir, "mgw*.ora").stream()
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            for (Path file : fileList) {
                String initFileName = file.getFileName().toString();
                // Remote validation uses ClusterAtomicMoveValidator without the false flag, and
                // the terraformer is the plain ClusterTerraformer rather than the atomic one LDAP
                // uses. Each cluster stage receives the Instance argument.
                Orchestrable orchestrator = FsOrchestratorBuilder
                        .newAtomicMoveBuilder()
                        .exceptionsMap(exceptionMap)
                        .validator(new ClusterAtomicMoveValidator(logger, sourceFstabDir, targetFstabDir, initFileName, instance, uc))
                        .terraformer(new ClusterTerraformer(uc, logger, initFileName, instance))
                        .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                        .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), initFileName))
                        .build();
                orchestrator.processFile();
            }
        } catch (IOException e) {
            // Same handling as on the local path: the warning is logged and END still follows.
            logger.warnBoth(e.getMessage(), e);
        }
        logger.infoBoth("END");
    }
}
