/*
 * Adds the upgrade's own range checks to the common internal-settings parsing. Every raw setting
 * whose parameter counts as numeric, by set membership or name suffix, must parse as a
 * non-negative long, and a percentage may not exceed 100. The first bad value is logged and thrown
 * as a ConfigurationError, which ends the validation of the remaining settings.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import oracle.commonx.config.links.InternalSettingsParser;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;

/**
 * This class externalizes throughout the system internal parameters that controls some behaviors of this product.
 * The upgrade's percentages must lie between 0 and 100, and its timers, limits and retries are whole numbers.
 */
public final class UpgradeSettingsParser extends InternalSettingsParser<UpgradeSysParameter, UpgradeSettingsGear> {
    private static final Set<UpgradeSysParameter> PERCENTAGES = EnumSet.of(
            UpgradeSysParameter.SYSTEM_CHECKS_MIN_CPU_IDLE_PCT,
            UpgradeSysParameter.SYSTEM_CHECKS_MIN_FREE_MEM_PCT,
            UpgradeSysParameter.SYSTEM_CHECKS_MIN_FREE_SWAP_PCT);

    private final Language lang = Language.getInstance();

    @Override
    protected void customParameterValidation(final UpgradeSettingsGear gear, final UpgLogger logger) {
        for (Map.Entry<UpgradeSysParameter, String> setting : gear.getRawSettings().entrySet()) {
            // Only percentages and names ending in _TIMER, _LIMIT, _RETRIES or _SLEEP are checked
            // here; other settings pass untouched.
            if (!isNumeric(setting.getKey())) {
                continue;
            }
            // A null value becomes "", which fails to parse and is rejected. " 30 " is accepted as
            // 30, while "1.5", "-1", or 101 for a percentage are rejected.
            String value = setting.getValue() == null ? "" : setting.getValue().trim();
            long number;
            try {
                number = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw invalid(setting.getKey(), value, logger);
            }
            if (number < 0 || (PERCENTAGES.contains(setting.getKey()) && number > 100)) {
                throw invalid(setting.getKey(), value, logger);
            }
        }
    }

    private static boolean isNumeric(UpgradeSysParameter parameter) {
        String name = parameter.name();
        return PERCENTAGES.contains(parameter) || name.endsWith("_TIMER") || name.endsWith("_LIMIT")
                || name.endsWith("_RETRIES") || name.endsWith("_SLEEP");
    }

    /**
     * The error is returned rather than thrown, so callers write "throw invalid(...)". The log
     * gets the entxt text and the exception the txt text.
     */
    private ConfigurationError invalid(UpgradeSysParameter parameter, String value, UpgLogger logger) {
        logger.error(lang.entxt("INVALID_VALUE", parameter.getParameterName(), value));
        return new ConfigurationError(lang.txt("INVALID_VALUE", parameter.getParameterName(), value));
    }
}
