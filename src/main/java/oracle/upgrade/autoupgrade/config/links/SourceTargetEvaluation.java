package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.OhUtility;
import oracle.commonx.config.OracleHomeValidator;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

/**
 * Evaluates the homes of each entry before its database is reached: the user running the utility must
 * own the database software of the homes it works with (it connects as that user and runs the home's
 * tools), and the target home must not be of an older release than the source home.
 */
public final class SourceTargetEvaluation extends FirstExecutionLink {

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        FileParser parser = gear.getConfigFileParser();
        for (String prefix : gear.getBuilderMap().keySet()) {
            List<String> prefixErrors = new ArrayList<>();
            String sourceHome = CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sourceHome, prefix, "N/A");
            String targetHome = CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetHome, prefix, "N/A");
            checkOwner(sourceHome, prefix, logger, prefixErrors);
            if (!targetHome.equals(sourceHome)) {
                checkOwner(targetHome, prefix, logger, prefixErrors);
            }
            checkReleases(sourceHome, targetHome, prefix, logger, prefixErrors);
            if (!prefixErrors.isEmpty()) {
                errors.put(prefix, prefixErrors);
            }
        }
    }

    /**
     * The owner of the oracle executable of the home must be the user running the utility.
     */
    private void checkOwner(String home, String prefix, UpgLogger logger, List<String> errors) {
        if (home.equals("N/A") || Constants.IS_WINDOWS) {
            return;
        }
        Path oracle = Paths.get(home, "bin", "oracle");
        if (!Files.exists(oracle)) {
            return;
        }
        try {
            String owner = Files.getOwner(oracle).getName();
            String user = System.getProperty("user.name");
            logger.info(lang.entxt("LOG_ONE_VALUE", oracle + " " + owner));
            if (!owner.equals(user)) {
                logger.errorBoth("STE_HOME_OWNER", home, owner, user, prefix);
                errors.add(lang.txt("STE_HOME_OWNER", home, owner, user, prefix));
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
    }

    /**
     * The target home must be of the release of the source home or of a later one.
     */
    private void checkReleases(String sourceHome, String targetHome, String prefix, UpgLogger logger, List<String> errors) {
        if (sourceHome.equals("N/A") || targetHome.equals("N/A") || !Files.isDirectory(Paths.get(sourceHome))
                || !Files.isDirectory(Paths.get(targetHome))) {
            return;
        }
        String sourceVersion = OracleHomeValidator.runUtility(sourceHome, OhUtility.oraversion, logger);
        String targetVersion = OracleHomeValidator.runUtility(targetHome, OhUtility.oraversion, logger);
        if (sourceVersion.equals("N/A") || targetVersion.equals("N/A")) {
            return;
        }
        if (UpgradeUtilities.cmpVersions(targetVersion, sourceVersion) < 0) {
            logger.errorBoth("STE_TARGET_OLDER", targetHome, targetVersion, sourceVersion, prefix);
            errors.add(lang.txt("STE_TARGET_OLDER", targetHome, targetVersion, sourceVersion, prefix));
        }
    }
}
