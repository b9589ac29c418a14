package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.List;
import java.util.Locale;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Reads and checks the values the configuration file gives one PDB of an entry through the nested
 * parameters ({@code <prefix>.<parameter>.<pdb>}), recording the problems found.
 */
final class NestedOptions {
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final UpgLogger logger;
    private final UpgradeConfigValidator ucv;
    private final List<String> errors;

    NestedOptions(String prefix, UpgLogger logger, UpgradeConfigValidator ucv, List<String> errors) {
        this.prefix = prefix;
        this.logger = logger;
        this.ucv = ucv;
        this.errors = errors;
    }

    /**
     * @return the value given for the container, N/A (or the parameter's default) if none
     */
    String value(ConfigParameter param, String containerName) {
        String key = prefix + "." + param.getName(containerName).toLowerCase(Locale.ENGLISH);
        return param.getValue(key);
    }

    /**
     * @return the name the PDB gets in the target CDB, null if the name given is not valid
     */
    String targetName(String containerName, String defaultName) {
        String targetName = value(UpgradeConfigParameters.targetPdbName, containerName);
        if (!ucv.validateTargetPdbName(targetName)) {
            errors.add(lang.txt("INVALID_VALUE", UpgradeConfigParameters.targetPdbName.getName(), targetName));
            return null;
        }
        return targetName.equals("N/A") ? defaultName : targetName;
    }

    /**
     * @return how the files of the PDB are taken into the target CDB (NOCOPY if not given), null if the
     *         value given is not valid
     */
    PdbConversionOption conversionOption(String containerName) {
        String rawOption = value(UpgradeConfigParameters.targetPdbCopyOption, containerName);
        PdbConversionOption option = rawOption.equalsIgnoreCase("N/A")
                ? PdbConversionOption.createNoCopyInstanceForEmptyConfigFile()
                : PdbConversionOption.createCopyInstanceForConfigFile(rawOption);
        logger.debug("validating target_pdb_copy_option [" + prefix + "]");
        if (!option.validate(logger, true)) {
            errors.add(lang.txt("UCM_38", UpgradeConfigParameters.targetPdbCopyOption.getName(), rawOption, prefix));
            return null;
        }
        return option;
    }

    /**
     * @return the message of a copy option the target CDB can't follow
     */
    String copyOptionError(PdbConversionOption option) {
        return lang.txt("UCM_38", UpgradeConfigParameters.targetPdbCopyOption.getName(), option.getFileNameConvert(), prefix);
    }

    /**
     * @return the degree of the parallel clause the PDB is created with, -1 if the value given is not valid
     */
    int parallelCreation(String containerName) {
        String rawClause = value(UpgradeConfigParameters.parallelPdbCreationClause, containerName);
        if (!ucv.validateParallelPdbCreationClause(rawClause)) {
            errors.add(lang.txt("UCM_85", rawClause, prefix));
            return -1;
        }
        return Integer.parseInt(rawClause.trim());
    }
}
