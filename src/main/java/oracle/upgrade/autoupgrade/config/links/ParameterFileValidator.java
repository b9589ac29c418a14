/*
 * Checks every parameter file the configuration names, adding errors instead of throwing. For each
 * of the four parameter-file parameters, the global value is checked once and then each entry's
 * local value. Any file the pfile check rejects adds a FILE_NOT_READABLE error, filed under
 * "global" or under the entry's prefix.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * Verifies the parameter files the configuration names, globally and for each entry: the files of
 * parameters added to or removed from the database's parameter file during and after the upgrade must
 * be readable.
 */
public final class ParameterFileValidator extends FirstExecutionLink {
    private static final List<ConfigParameter> PFILE_PARAMETERS = Arrays.asList(
            UpgradeConfigParameters.addDuringUpg,
            UpgradeConfigParameters.delDuringUpg,
            UpgradeConfigParameters.addAfterUpg,
            UpgradeConfigParameters.delAfterUpg);
    private static final String GLOBAL = "global";

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        // The parameter loop is the outer one, so one entry's errors appear in the order of
        // PFILE_PARAMETERS, and the global key of each parameter is checked exactly once.
        for (ConfigParameter param : PFILE_PARAMETERS) {
            check(param.getGlobalValue(), param.getGlobalKey(), GLOBAL, logger, errors);
            for (String prefix : gear.getBuilderMap().keySet()) {
                check(param.getValue(prefix), param.getLocalKey(prefix), prefix, logger, errors);
            }
        }
    }

    private void check(String file, String key, String prefix, UpgLogger logger, Map<String, List<String>> errors) {
        // A null value or "N/A" means the parameter was not given, so there is nothing to verify
        // and no error is added.
        if (file == null || file.equals("N/A")) {
            return;
        }
        if (UpgradeConfigUtils.pfilesAreInvalid(Collections.singletonMap(file, key), logger)) {
            addError(errors, prefix, lang.txt("FILE_NOT_READABLE", key + " " + file));
        }
    }
}
