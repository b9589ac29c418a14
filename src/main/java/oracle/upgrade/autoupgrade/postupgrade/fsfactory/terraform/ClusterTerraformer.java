/*
 * Stages the source and target network files of one cluster instance into the temp directory,
 * fetching each one from the instance's host. Callers set the original paths with setSourcePath
 * and setTargetPath before calling continueExecution. Afterwards getSafeSourcePath and
 * getSafeTargetPath point at the temp copies, getOriginalTargetPath at the untouched target, and
 * exceptions() at any failure keyed by instance name. Unlike ClusterAtomicTerraformer, each copy
 * has its own try block and log pair, and no directory is created here.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 *
 * Copies the source and target network files from the instance's host
 * into the temp dir.
 * 
 */
public class ClusterTerraformer implements Terraformable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Instance instance;
    private final Path copyOfSourceFileInTempDir;
    private final Path copyOfTargetFileInTempDir;
    /**
     * Holds at most one entry per run, keyed by instance name, because each failure returns at
     * once.
     */
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    /**
     * Null until the matching setter runs; continueExecution calls toString() on both, so a
     * missing setter ends in a NullPointerException, which is not among the caught exceptions.
     */
    private Path originalNetworkFileSource = null;
    private Path originalNetworkFileTarget = null;

    /**
     * Instance db1 with file listener.ora gives TEMP_DIR/db1_src_listener.ora and
     * TEMP_DIR/db1_trg_listener.ora, the same names the NetworkFile constructor builds.
     */
    public ClusterTerraformer(final UpgradeConfig uc, final UpgLogger logger,
                              final String networkFile,
                              final Instance instance) {
        this.logger = logger;
        this.instance = instance;
        this.uc = uc;
        copyOfSourceFileInTempDir =
                Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()),
                          instance.getInstanceName() + "_src_" + networkFile);
        copyOfTargetFileInTempDir =
                Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()),
                          instance.getInstanceName() + "_trg_" + networkFile);
    }

    /**
     * Repeats the String constructor's path building with networkFile.val(), so a change to the
     * naming scheme has to be made in both constructors.
     */
    public ClusterTerraformer(final UpgradeConfig uc, final UpgLogger logger,
                              final NetworkFile networkFile,
                              final Instance instance) {
        this.logger = logger;
        this.instance = instance;
        this.uc = uc;
        copyOfSourceFileInTempDir =
                Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()),
                          instance.getInstanceName() + "_src_" +
                          networkFile.val());
        copyOfTargetFileInTempDir =
                Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()),
                          instance.getInstanceName() + "_trg_" +
                          networkFile.val());
    }

    /**
     *
     * In a clusterwide, we copy down the source file and then the target
     * file from the instance's host.
     * 
     * @return false if a copy failed
     */
    @Override
    public boolean continueExecution() {
        logger.info(lang.entxt("START"));

        // The source copy runs first; if it fails the method returns false before the target is
        // touched, and no target copy is made.
        try {
            logger.info(lang.entxt("CAT_M1", originalNetworkFileSource,
                                   copyOfSourceFileInTempDir, instance.getHostName()));
            ClusterwareUtils.copyFrom(originalNetworkFileSource.toString(),
                                      copyOfSourceFileInTempDir.toString(),
                                      instance.getHostName(), logger, uc);
            logger.info(lang.entxt("CAT_M2", originalNetworkFileSource,
                                   copyOfSourceFileInTempDir, instance.getHostName()));
        } catch (CLU100 | IOException ioe) {
            logger.warnBoth(ioe.getMessage(), ioe);
            exceptionMap.put(instance.getInstanceName(), ioe);
            return false;
        }

        // Reached only after the source copy succeeded, so a false result from this block means
        // the source copy is already in temp while the target copy failed.
        try {
            logger.info(lang.entxt("CAT_M1", originalNetworkFileTarget,
                                   copyOfTargetFileInTempDir, instance.getHostName()));
            ClusterwareUtils.copyFrom(originalNetworkFileTarget.toString(),
                                      copyOfTargetFileInTempDir.toString(),
                                      instance.getHostName(), logger, uc);
            logger.info(lang.entxt("CAT_M2", originalNetworkFileTarget,
                                   copyOfTargetFileInTempDir, instance.getHostName()));
        } catch (CLU100 | IOException ioe) {
            logger.warnBoth(ioe.getMessage(), ioe);
            exceptionMap.put(instance.getInstanceName(), ioe);
            return false;
        }

        // END is logged only when both copies succeeded.
        logger.info(lang.entxt("END"));
        return true;
    }

    @Override
    public void setSourcePath(final Path path) {
        originalNetworkFileSource = path;
    }

    @Override
    public void setTargetPath(final Path path) {
        originalNetworkFileTarget = path;
    }

    @Override
    public Path getSafeSourcePath() {
        return copyOfSourceFileInTempDir;
    }

    @Override
    public Path getSafeTargetPath() {
        return copyOfTargetFileInTempDir;
    }

    @Override
    public Path getOriginalTargetPath() {
        // Returns the path given to setTargetPath, whereas getSafeTargetPath returns the temp
        // copy.
        return originalNetworkFileTarget;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return exceptionMap;
    }
}
