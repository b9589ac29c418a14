package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.links.GlobalParametersValidator;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * Validates the global parameters of the configuration file: the common ones and those only the upgrade
 * takes. The YES/NO ones must say YES or NO, the global target version must be a version of release 18
 * or later.
 */
public final class UpgradeGlobalParametersValidator extends GlobalParametersValidator<UpgradeSettingsGear> {
    private static final List<ConfigParameter> YES_NO_PARAMETERS = Arrays.asList(
            UpgradeConfigParameters.upgradeXML,
            UpgradeConfigParameters.dropGRPAfterUpgrade,
            UpgradeConfigParameters.removeUnderscoreParameters);

    @Override
    protected void validateUtilityParameters(UpgradeSettingsGear gear, FileParser parser, List<String> problems) {
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(gear.getLogger());
        for (ConfigParameter param : YES_NO_PARAMETERS) {
            Optional<String> value = globalValue(parser, param);
            if (value.isPresent()) {
                try {
                    ucv.validateYesNoValue(param.getGlobalKey(), value.get());
                } catch (ConfigurationError e) {
                    problems.add(e.getMessage());
                }
            }
        }
        Optional<String> targetVersion = globalValue(parser, UpgradeConfigParameters.targetVersion);
        if (targetVersion.isPresent() && !ucv.validateTargetVersionLowerThan18(targetVersion.get())) {
            problems.add(lang.txt("INVALID_VALUE", UpgradeConfigParameters.targetVersion.getGlobalKey(), targetVersion.get()));
        }
    }

    /**
     * @return the value the configuration file gives the parameter globally, if any
     */
    private static Optional<String> globalValue(FileParser parser, ConfigParameter param) {
        String value = parser.getOrDefault(param.getGlobalKey(), "N/A");
        return value.equals("N/A") ? Optional.empty() : Optional.of(value.trim());
    }
}
