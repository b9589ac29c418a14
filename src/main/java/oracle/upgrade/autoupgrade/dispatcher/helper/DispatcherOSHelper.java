package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.commons.context.Constants;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * File system helpers of the dispatcher
 */
public final class DispatcherOSHelper {

    private static final Language lang = Language.getInstance();

    private DispatcherOSHelper() {
    }

    /**
     * Copies a pfile to another place
     *
     * @param sourceDir  directory of the pfile
     * @param targetPath directory to copy the pfile to, under the same name
     * @param pfileName  name of the pfile in the source directory
     * @param uc         configuration of the job
     * @param logger     logger
     * @return true if the pfile was copied, false if there was none or the copy failed
     */
    public static boolean copyPfile(String sourceDir, String targetPath, String pfileName, UpgradeConfig uc,
                                    UpgLogger logger) {
        final Path source = Paths.get(sourceDir, pfileName);
        final Path target = Paths.get(targetPath, pfileName);
        if (!Files.isRegularFile(source)) {
            logger.info(lang.entxt("LOG_TWO_VALUES", source, uc.getSID()));
            return false;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            logger.info(lang.entxt("LOG_TWO_VALUES", source, target));
            return true;
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Removes the pfile left for the time zone upgrade once the database upgrade is over
     *
     * @param pfilePath directory holding the pfile to remove
     * @param uc        configuration of the job
     * @param logger    logger
     */
    public static void removePfileAfterDbUpgrade(String pfilePath, UpgradeConfig uc, UpgLogger logger) {
        try {
            if (Files.deleteIfExists(Paths.get(pfilePath, PFileScope.DURING_UPGRADE.getFileNamePrefix() + Constants.CATCTL_ORA))) {
                logger.info(lang.entxt("LOG_TWO_VALUES", pfilePath, uc.getSID()));
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
    }
}
