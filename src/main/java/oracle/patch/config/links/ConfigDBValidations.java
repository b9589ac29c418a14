/*
 * Checks each configured prefix's patch settings against its source database and target home
 * before later chain links run, and stops with a ConfigurationError on the first problem it finds.
 * process drives the work. Only on the gear's first execution does it run the four checks for each
 * prefix in a fixed order: release update version, platform, target base and edition. Either way
 * it hands control to the next link. Each check reads the gear's deploy mode and returns early in
 * the modes where it does not apply.
 */
package oracle.patch.config.links;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.context.Constants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the different validations performed on the target db.
 */
public class ConfigDBValidations extends CLILink<PatchSettingsGear> {
    private final Language lang = Language.getInstance();

    /**
     * Process all runs for each prefix in user config
     *
     * @param gear the settings gear
     */
    @Override
    public void process(PatchSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // On later executions the validations are skipped, but nextLink is still called so the
        // chain keeps advancing.
        if (gear.isFirstExecution()) {
            // A ConfigurationError thrown for one prefix propagates out of forEach, so the
            // remaining prefixes are not checked and nextLink below is not reached.
            gear.getUserConfigMap().forEach((prefix, config) -> runValidations(gear, config, prefix));
            nextLink(gear);
        } else {
            logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
        }
    }

    // Run all validations
    private void runValidations(PatchSettingsGear gear, PatchConfig config, String prefix) {
        // The checks run in this order and none catches errors, so the first failing check decides
        // which message the user sees.
        validateDefinedRU(gear, config, prefix);
        validateMatchingPlatform(gear, config, prefix);
        validateTargetBase(gear, config, prefix);
        validateEdition(gear, config, prefix);
    }

    // Validate RU if specified
    void validateDefinedRU(final PatchSettingsGear gear, final PatchConfig config, String prefix) {
        // With no RU version configured there is nothing to compare, so the method returns before
        // reading the source version.
        String version = config.getRUVersion().orElse(null);
        if (version == null) {
            return;
        }
        String sourceVersion = config.getSourceVersion();
        int majorVersion = Utilities.getMajorVersion(version);
        int majorVersionOfDb = Utilities.getMajorVersion(sourceVersion);
        // The major versions must match in every deploy mode. For example, an RU whose major is 19
        // against a source whose major is 21 throws here.
        if (majorVersion != majorVersionOfDb) {
            throw new ConfigurationError(
                    lang.txt("CDBV_RU_MAJOR_VERSION_MISMATCH", prefix, majorVersion, majorVersionOfDb));
        }
        // Only these modes also need the RU to be newer. Other modes that reach this point only
        // have the major-version match enforced.
        List<DeployMode> modesThatRequireRUToBeNewer = Arrays.asList(DeployMode.ANALYZE, DeployMode.FIXUPS, DeployMode.DEPLOY);
        // A cmpVersions result of zero or less counts as not newer, so an RU equal to the source
        // version is rejected as well as an older one.
        if (modesThatRequireRUToBeNewer.contains(gear.getDeployMode())
                && Utilities.cmpVersions(version, sourceVersion, 1) <= 0) {
            throw new ConfigurationError(lang.txt("CDBV_OLDER_VERSION", prefix, version, sourceVersion));
        }
    }

    /*
     * Run only if not download mode. Get inventory of the source home
     * and check its platform matches the configured platform.
     */
    void validateMatchingPlatform(PatchSettingsGear gear, PatchConfig config, String prefix) {
        // Download mode returns before any inventory is read.
        if (gear.getDeployMode() == DeployMode.DOWNLOAD) {
            return;
        }
        UpgLogger logger = gear.getLogger();
        logger.info(lang.entxt("LOG_THREE_VALUES", Constants.ORACLE_LINUX_VERSION, Constants.ORACLE_LINUX_VERSION_9,
                AruPlatformDetails.getDefaultConfigAlias()));
        // The inventory is read only when a source home is set for the prefix or the configured
        // platform alias differs, ignoring case, from the default alias. Otherwise no platform
        // comparison is made.
        if (gear.getPrefixInfo(prefix).isSourceHomeSet()
                || !config.getAruPlatformDetails().getConfigAlias().equalsIgnoreCase(AruPlatformDetails.getDefaultConfigAlias())) {
            // if not auto detect platforms then compare with the user config platform
            Optional<Document> lsInventoryXml = Utilities.getPatchInventory(config.getSourceHome(), logger);
            if (lsInventoryXml.isPresent()) {
                Node platformIdNode = null;
                // Only the first osPlatform element is consulted. item(0) returns null when the
                // list is empty, which leaves platformIdNode null.
                NodeList nodeList = lsInventoryXml.get().getElementsByTagName("osPlatform");
                Node platformNode = nodeList.item(0);
                if (platformNode != null) {
                    platformIdNode = platformNode.getAttributes().getNamedItem("id");
                }
                // A missing element or id attribute yields -1, which then fails the comparison
                // unless the configured id is also -1. A non-numeric id makes parseInt throw
                // NumberFormatException instead of ConfigurationError.
                int platformId = platformIdNode != null ? Integer.parseInt(platformIdNode.getTextContent()) : -1;
                logger.info(lang.entxt("LOG_ONE_VALUE", platformId));
                if (platformId != config.getAruPlatform().getId()) {
                    throw new ConfigurationError(lang.txt("CDBV_PLATFORM_MISMATCH", prefix));
                }
            } else {
                // Having no inventory document at all is treated as a failure, and this message
                // does not carry the prefix.
                throw new ConfigurationError(lang.txt("CDBV_PLATFORM_FAIL"));
            }
        }
    }

    /*
     * Run in every mode except download.
     * Sees if it has a target base or not
     */
    void validateTargetBase(PatchSettingsGear gear, PatchConfig config, String prefix) {
        // Every mode whose isDownload reports true skips this check.
        if (gear.getDeployMode().isDownload()) {
            return;
        }
        // The literal "N/A" marks a config with no target base.
        if (config.getTargetBase().equals("N/A")) {
            throw new ConfigurationError(lang.txt("CDBV_NO_TARGET_BASE", prefix));
        }
    }

    /*
     * Determines if there is an edition mismatch.
     * Current rule: Cannot convert EE to SE or SE2
     */
    void validateEdition(PatchSettingsGear gear, PatchConfig config, String prefix) {
        DeployMode deployMode = gear.getDeployMode();
        // The edition rule is not applied when creating a home or downloading.
        if (deployMode != DeployMode.CREATE_HOME && deployMode != DeployMode.DOWNLOAD) {
            DbEdition sourceEdition = config.getDbEdition();
            DbEdition targetEdition = config.getTargetHomeSettings().getTargetEdition();
            // Only an EE source moving to SE2 or SE is rejected. Every other pairing passes,
            // including SE2 to EE.
            if (sourceEdition == DbEdition.EE && (targetEdition == DbEdition.SE2 || targetEdition == DbEdition.SE)) {
                throw new ConfigurationError(lang.txt("CDBV_INVALID_EDITION_COMBO", prefix));
            }
        }
    }
}
