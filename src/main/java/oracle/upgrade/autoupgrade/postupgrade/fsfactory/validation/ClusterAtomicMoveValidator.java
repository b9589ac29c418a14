/*
 * Checks, on the instance's host, that a network file can be moved from a source directory to a
 * target directory. The source file must exist and the target file must not exist. The target
 * directory must exist or, when allowed, be created remotely. Checks run in that order and stop at
 * the first failure with false. Only a failed directory creation is also recorded in exceptionMap.
 * Source and target paths are resolved once at construction and exposed through getSourcePath and
 * getTargetPath.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ClusterAtomicMoveValidator implements FsVerifiable {

    private final Language lang;
    private final UpgLogger logger;
    private final Path targetDir;
    private final Path sourceFile;
    private final Path targetFile;
    private final Instance instance;
    /**
     * When false, a missing target directory fails validation instead of being created.
     */
    private final boolean createTargetDir;
    private final UpgradeConfig uc;
    private final Map<String, Exception> exceptionMap;

    /**
     * Uses the NetworkFile's val() as the file name; otherwise identical to the String form.
     */
    public ClusterAtomicMoveValidator(UpgLogger logger, Path sourceDir, Path targetDir, NetworkFile networkFile,
            Instance instance, UpgradeConfig uc) {
        this(logger, sourceDir, targetDir, networkFile.val(), instance, uc);
    }

    /**
     * Defaults createTargetDir to true, so this form creates a missing target directory.
     */
    public ClusterAtomicMoveValidator(UpgLogger logger, Path sourceDir, Path targetDir, String networkFile,
            Instance instance, UpgradeConfig uc) {
        this(logger, sourceDir, targetDir, networkFile, instance, true, uc);
    }

    public ClusterAtomicMoveValidator(UpgLogger logger, Path sourceDir, Path targetDir, String networkFile,
            Instance instance, boolean createTargetDir, UpgradeConfig uc) {
        this.lang = Language.getInstance();
        this.exceptionMap = new HashMap<>();
        this.logger = logger;
        this.targetDir = targetDir;
        // The same file name is resolved against both directories: sourceDir /a, targetDir /b and
        // name x.ora give /a/x.ora and /b/x.ora.
        this.sourceFile = sourceDir.resolve(networkFile);
        this.targetFile = targetDir.resolve(networkFile);
        this.instance = instance;
        this.createTargetDir = createTargetDir;
        this.uc = uc;
    }

    @Override
    public boolean continueExecution() {
        this.logger.info(this.lang.entxt("START"));
        this.logger.info(this.lang.entxt("NETWORK_M18", this.sourceFile, this.instance.getHostName()));

        // Existence is checked through VerifyUtils with the instance and config rather than
        // locally, because the file belongs to the instance's host.
        boolean sourceFileIsPresent = VerifyUtils.fileExists(sourceFile, this.instance, this.logger, this.uc);
        if (!sourceFileIsPresent) {
            this.logger.info(this.lang.entxt("NETWORK_M3", this.sourceFile, this.instance.getHostName()));
            return false;
        }
        this.logger.info(this.lang.entxt("NETWORK_M18", this.targetFile, this.instance.getHostName()));

        boolean targetFileIsPresent = VerifyUtils.fileExists(targetFile, this.instance, this.logger, this.uc);
        // An existing target blocks the move so nothing already in place is replaced; this returns
        // false without recording an exception.
        if (targetFileIsPresent) {
            this.logger.info(this.lang.entxt("NETWORK_M19", this.targetFile, this.instance.getHostName()));
            return false;
        }
        this.logger.info(this.lang.entxt("NETWORK_M18", this.targetFile, this.instance.getHostName()));
        this.logger.info(this.lang.entxt("NETWORK_M20", this.targetDir, this.instance.getHostName()));

        // Only reached once the source exists and the target is absent.
        boolean targetDirIsPresent = VerifyUtils.directoryExists(targetDir, this.instance, this.logger, this.uc);
        if (!targetDirIsPresent) {
            if (!this.createTargetDir) {
                this.logger.info(this.lang.entxt("NETWORK_M24", this.targetDir, this.instance.getHostName()));
                return false;
            } else {
                try {
                    ClusterwareUtils.remoteMkDirs(
                            this.targetDir.toString(),
                            this.instance.getHostName(),
                            this.logger,
                            this.uc);
                    this.logger.info(this.lang.entxt(this.lang.entxt("NETWORK_M21", this.targetDir, this.instance.getHostName())));
                } catch (CLU100 | IOException ioe) {
                    this.logger.warnBoth(ioe.getMessage(), ioe);
                    this.exceptionMap.put(this.instance.getInstanceName(), ioe);
                    return false;
                }
            }
        }

        this.logger.info(this.lang.entxt("END"));
        return true;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return this.exceptionMap;
    }

    @Override
    public Path getSourcePath() {
        return sourceFile;
    }

    @Override
    public Path getTargetPath() {
        return targetFile;
    }
}
