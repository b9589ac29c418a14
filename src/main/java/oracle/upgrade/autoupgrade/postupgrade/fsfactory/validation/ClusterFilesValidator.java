/*
 * Prepares a network file's target location on an instance before the file is carried over. The
 * IGNORE_READ_ONLY option stops validation at once with false. Otherwise the source file must
 * exist on the host. If the target already exists, a read-only target means false, while a
 * writable one passes. If the target is absent, its directory is created remotely and an empty
 * placeholder file is copied there. Cluster and I/O failures are recorded under the instance name,
 * and all other negative outcomes return false without recording anything.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ClusterFilesValidator implements FsVerifiable {

    private final Language lang;
    private final UpgLogger logger;
    private final Path targetDir;
    private final Path sourceFile;
    private final Path targetFile;
    private final UpgradeConfig uc;
    private final Instance instance;
    private final Map<String, Exception> exceptionMap;

    public ClusterFilesValidator(
            UpgradeConfig uc, UpgLogger logger, Path sourceDir, Path targetDir, String networkFile, Instance instance) {
        this.lang = Language.getInstance();
        this.exceptionMap = new HashMap<>();
        this.uc = uc;
        this.logger = logger;
        this.targetDir = targetDir;
        this.sourceFile = sourceDir.resolve(networkFile);
        this.targetFile = targetDir.resolve(networkFile);
        this.instance = instance;
    }

    /**
     * Same as the String constructor, using networkFile.val() as the name.
     */
    public ClusterFilesValidator(
            UpgradeConfig uc, UpgLogger logger, Path sourceDir, Path targetDir, NetworkFile networkFile, Instance instance) {
        this.lang = Language.getInstance();
        this.exceptionMap = new HashMap<>();
        this.uc = uc;
        this.logger = logger;
        this.targetDir = targetDir;
        this.sourceFile = sourceDir.resolve(networkFile.val());
        this.targetFile = targetDir.resolve(networkFile.val());
        this.instance = instance;
    }

    @Override
    public boolean continueExecution() {
        this.logger.info(this.lang.entxt("START"));
        // Checked before any remote call, so this option skips every existence and permission
        // query.
        if (this.uc.getNetworkFileOption() == NetworkFileOption.IGNORE_READ_ONLY) {
            this.logger.info(this.lang.entxt("NETWORK_M17"));
            return false;
        }

        boolean sourceFileIsPresent = VerifyUtils.fileExists(sourceFile, this.instance, this.logger, this.uc);
        boolean targetFileIsPresent = VerifyUtils.fileExists(targetFile, this.instance, this.logger, this.uc);
        // All three remote queries run before any decision, so the read-only query is issued even
        // when the target turns out to be absent.
        boolean targetFileIsReadOnly = VerifyUtils.fileIsReadOnly(this.targetFile, this.instance, this.logger, this.uc);

        this.logger.info("[" + this.instance.getHostName() + "]" + " fileIsPresentSrc " + sourceFileIsPresent + " fileIsPresentTgt " + targetFileIsPresent);
        if (!sourceFileIsPresent) {
            this.logger.info(this.lang.entxt("NETWORK_M3", this.sourceFile, this.instance.getHostName()));
            return false;
        }

        if (targetFileIsPresent) {
            // A present but writable target falls through to success without any directory or copy
            // work.
            if (targetFileIsReadOnly) {
                this.logger.info(this.lang.entxt("NETWORKFILES_READ_ONLY_OK", this.targetFile, this.instance.getInstanceName()));
                return false;
            }
        } else {
            try {
                // Creates the target directory on the instance's host so the copy below has
                // somewhere to land.
                ClusterwareUtils.remoteMkDirs(this.targetDir.toString(), this.instance.getHostName(), this.logger, this.uc);
            } catch (CLU100 | IOException ioe) {
                this.logger.warnBoth(ioe.getMessage(), ioe);
                this.exceptionMap.put(this.instance.getInstanceName(), ioe);
                return false;
            }
            try {
                // Files.createTempFile makes an empty local file, so copying it produces an empty
                // file at the target path on the host.
                Path path = Files.createTempFile("au", ".file");
                try {
                    ClusterwareUtils.copyTo(path.toString(), targetFile.toString(), this.instance.getHostName(), this.logger, this.uc);
                } finally {
                    // The local placeholder is removed in finally, so it is deleted whether the
                    // copy succeeds or throws.
                    Files.deleteIfExists(path);
                }
            } catch (CLU100 | IOException ioe) {
                this.logger.warnBoth(ioe.getMessage(), ioe);
                this.exceptionMap.put(this.instance.getInstanceName(), ioe);
                return false;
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
