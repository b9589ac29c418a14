/*
 * Stages a network file on the local host. Only the source file is copied, into the temp directory
 * under a per-instance name, while the target stays where it is. The caller sets both paths and
 * calls continueExecution, which makes sure the temp directory exists and copies the source with
 * PostUtils.copyReplaceFileAttributes. The copy is then read from getSafeSourcePath, while
 * getSafeTargetPath and getOriginalTargetPath both return the original target path.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A LocalTerraformer only has to bring the copy of source/original file to :
 * <ul><li>A safe location in temp</li>
 * <li>Where changes can be performed</li></ul>
 * 
 */
public class LocalTerraformer implements Terraformable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Path copyOfSourceFileInTempDir;
    /**
     * Both are null until the setters run; the source path goes to the copy helper, and the target
     * is only handed back by the getters.
     */
    private Path originalNetworkFileTarget, originalNetworkFileSource;
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final UpgradeConfig uc;

    public LocalTerraformer(final UpgradeConfig uc,
                                  final UpgLogger logger,
                                  final NetworkFile networkFile) {
        this(uc, logger, networkFile.val());
    }

    public LocalTerraformer(final UpgradeConfig uc,
                                  final UpgLogger logger,
                                  final String networkFile) {
        this.uc = uc;
        this.logger = logger;
        // For instance db1 and file sqlnet.ora this is TEMP_DIR/db1_src_sqlnet.ora; there is no
        // target copy name because the target is never copied.
        copyOfSourceFileInTempDir =
                Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()),
                          uc.getInstanceName() + "_src_"+ networkFile);
    }

    @Override
    public boolean continueExecution() {
        logger.info(lang.entxt("START"));

        try {// (re)create dir if not there
            // The copy's directory is made before copying; createDirectories also builds missing
            // ancestors, and if the parent exists as a regular file it throws an IOException,
            // which ends the run before any copy.
            Path parent = copyOfSourceFileInTempDir.getParent();
            if (!Files.exists(parent) || !Files.isDirectory(parent)) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            logger.warnBoth(e.getMessage(), e);
            exceptionMap.put(uc.getInstanceName(), e);
            return false;
        }

        // On a false result no entry is added here, since the map is passed to the helper, and END
        // is not logged.
        if(!PostUtils.copyReplaceFileAttributes(originalNetworkFileSource,
                                                copyOfSourceFileInTempDir, 
                                                uc.getInstanceName(),
                                                exceptionMap, logger)) {
            return false;
        }
        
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

    /**
     * Returns the original target, not a temp copy, so work done through this path acts on the
     * real target file.
     */
    @Override
    public Path getSafeTargetPath() {
        return originalNetworkFileTarget;
    }

    @Override
    public Path getOriginalTargetPath() {
        return originalNetworkFileTarget;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return exceptionMap;
    }
}
