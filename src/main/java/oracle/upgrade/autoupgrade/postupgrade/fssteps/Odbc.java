/*
 * Carries the files for the ODBC step from the source Oracle base home to the target one after an
 * upgrade, in three phases that each entry point runs in order. First, every init*.ora under the
 * admin directory of each dg4* or pg4* directory in the source home is atomically moved to the
 * same-named directory in the target home, with one orchestrator per file. Then the step's network
 * file is merged through a LinearMerger and a post-upgrade OHUpdater. Last, every init*.ora in
 * hs/admin is atomically moved between the step's own source and target directories. The local
 * path uses local stages keyed by the configured instance name; the remote path gives cluster
 * stages the Instance argument.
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
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.LinearMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.OHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFilesValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFilesValidator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Odbc extends AbstractFSStep {

    /**
     * Source hs/admin directory that is scanned in the third phase.
     */
    private final Path odbcDir;
    /**
     * Roots for the first phase: the source home is scanned for dg4 and pg4 directories, and the
     * target home receives directories with the same names.
     */
    private final Path sourceOrabaseHome;
    private final Path targetOrabaseHome;
    private final String fileId;

    public Odbc(UpgradeConfig uc, UpgLogger logger, int jobId) {
        // The super call supplies hs/admin relative to each Oracle base home, along with the ODBC
        // network file used by the merge phase.
        super(uc, logger, jobId, NetworkFile.ODBC, "hs/admin", uc.getSourceOrabaseHome(), uc.getTargetOrabaseHome());
        this.odbcDir = Paths.get(uc.getSourceOrabaseHome(), "hs", "admin");
        this.sourceOrabaseHome = Paths.get(uc.getSourceOrabaseHome());
        this.targetOrabaseHome = Paths.get(uc.getTargetOrabaseHome());
        this.fileId = NetworkFile.ODBC.val();
    }

    @Override
    public void copyFileToTargetLocal(Instance instance) {
        logger.info("START");
        try {
            // Phase one lists entries in the source home whose names begin with dg4 or pg4, as the
            // brace pattern selects. The isDirectory filter drops any plain files with such names.
            List<Path> dg4List = Utils.searchFilesWithWildcard(sourceOrabaseHome, "{dg4,pg4}*").stream()
                    .filter(Files::isDirectory)
                    .collect(Collectors.toList());

            for (Path sourceDg4Dir : dg4List) {
                Path sourceDg4AdminDir = Paths.get(sourceDg4Dir.toString(), "admin");
                // The target admin directory mirrors the source directory's name under the target
                // home. For example, <source home>/dg4odbc yields <source home>/dg4odbc/admin as
                // source and <target home>/dg4odbc/admin as target.
                Path targetDg4AdminDir = Paths.get(targetOrabaseHome.toString(), sourceDg4Dir.getFileName().toString(), "admin");
                // A dg4 or pg4 directory without an admin subdirectory is skipped rather than
                // treated as an error, so the search below never runs on a missing path.
                if (!Files.isDirectory(sourceDg4AdminDir)) {
                    continue;
                }
                List<Path> fileList = Utils.searchFilesWithWildcard(sourceDg4AdminDir, "init*.ora").stream()
                        .filter(Files::isRegularFile)
                        .collect(Collectors.toList());

                for (Path file : fileList) {
                    String initFileName = file.getFileName().toString();
                    // Unlike the later phases, the validator here is given the per-directory admin
                    // paths rather than sourceFstabDir and targetFstabDir, so each file is
                    // validated against its own dg4 or pg4 admin pair.
                    Orchestrable orchestrator = FsOrchestratorBuilder
                            .newAtomicMoveBuilder()
                            .exceptionsMap(exceptionMap)
                            .validator(new LocalAtomicMoveValidator(uc, logger, sourceDg4AdminDir, targetDg4AdminDir, initFileName, false))
                            .terraformer(new LocalTerraformer(uc, logger, initFileName))
                            .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                            .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(), initFileName))
                            .build();
                    orchestrator.processFile();
                }
            }
        } catch (IOException e) {
            // An IOException in phase one is logged as a warning and abandons the remaining dg4
            // and pg4 files. Because it sits in its own try block, the merge and the hs/admin
            // phase still run.
            logger.warnBoth(e.getMessage(), e);
        }

        // Phase two merges networkFile between the step's source and target directories. Its
        // replacer comes from LocalReplacer.newInstance, without the undo tracking used for the
        // moved init files. It is outside any try block, so an exception from it stops the method
        // before phase three.
        Orchestrable orchestrator = FsOrchestratorBuilder
                .newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile))
                .terraformer(new LocalTerraformer(uc, logger, networkFile))
                .merger(new LinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val()))
                .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                .fsReplacer(LocalReplacer.newInstance(logger, uc.getInstanceName()))
                .build();
        orchestrator.processFile();

        try {
            // Phase three takes the init*.ora regular files in the source hs/admin directory and
            // moves each one with its own orchestrator, reusing the orchestrator variable from
            // phase two.
            List<Path> fileList = Utils.searchFilesWithWildcard(odbcDir, "init*.ora").stream()
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            for (Path file : fileList) {
                String initFileName = file.getFileName().toString();
                orchestrator = FsOrchestratorBuilder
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
            // A failure here is logged the same way, and the method still ends with END.
            logger.warnBoth(e.getMessage(), e);
        }
        logger.info("END");
    }

    @Override
    public void copyFileToTargetRemote(Instance instance) {
        logger.info("START");
        try {
            // The remote path repeats the three phases in the same order with cluster stages. It
            // still lists the dg4 and pg4 directories and the init*.ora files from the source home
            // as seen by this process.
            List<Path> dg4List = Utils.searchFilesWithWildcard(sourceOrabaseHome, "{dg4,pg4}*").stream()
                    .filter(Files::isDirectory)
                    .collect(Collectors.toList());

            for (Path sourceDg4Dir : dg4List) {
                Path sourceDg4AdminDir = Paths.get(sourceDg4Dir.toString(), "admin");
                Path targetDg4AdminDir = Paths.get(targetOrabaseHome.toString(), sourceDg4Dir.getFileName().toString(), "admin");
                if (!Files.isDirectory(sourceDg4AdminDir)) {
                    continue;
                }
                List<Path> fileList = Utils.searchFilesWithWildcard(sourceDg4AdminDir, "init*.ora").stream()
                        .filter(Files::isRegularFile)
                        .collect(Collectors.toList());

                for (Path file : fileList) {
                    String initFileName = file.getFileName().toString();
                    // In phase one the cluster validator takes the per-directory admin paths and
                    // the false flag; in phase three it is given sourceFstabDir and targetFstabDir
                    // without the flag.
                    Orchestrable orchestrator = FsOrchestratorBuilder
                            .newAtomicMoveBuilder()
                            .exceptionsMap(exceptionMap)
                            .validator(new ClusterAtomicMoveValidator(logger, sourceDg4AdminDir, targetDg4AdminDir, initFileName, instance, false, uc))
                            .terraformer(new ClusterTerraformer(uc, logger, initFileName, instance))
                            .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                            .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), initFileName))
                            .build();
                    orchestrator.processFile();
                }
            }
        } catch (IOException e) {
            // Each phase's IOException stays within that phase, as on the local path, so the merge
            // below still runs.
            logger.warnBoth(e.getMessage(), e);
        }

        // The merge uses ClusterReplacer.newInstance, which takes no file name, whereas each moved
        // init file gets an undo-tracking ClusterReplacer for that file name.
        Orchestrable orchestrator = FsOrchestratorBuilder
                .newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, instance))
                .terraformer(new ClusterTerraformer(uc, logger, networkFile, instance))
                .merger(new LinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val()))
                .contentUpdater(OHUpdater.createPostUpgradeUpdater(logger, uc, instance))
                .fsReplacer(ClusterReplacer.newInstance(logger, instance, getJob()))
                .build();
        orchestrator.processFile();

        try {
            List<Path> fileList = Utils.searchFilesWithWildcard(odbcDir, "init*.ora").stream()
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            for (Path file : fileList) {
                String initFileName = file.getFileName().toString();
                orchestrator = FsOrchestratorBuilder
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
            logger.warnBoth(e.getMessage(), e);
        }
        logger.info("END");
    }
}
