/*
 * Reads and checks the configuration values of one entry, identified by prefix, against the
 * parameter list of a gear. analyze runs a fixed sequence: it reads global and local values
 * through the gear's file parser, then runs the subclass hooks for seed dropping, PDB handling,
 * nested parameters and non-CDB translation, and finally checks required values and nested
 * attributes. Problems are collected as localized strings in errors instead of being thrown, and
 * isValid reports whether any were found. Subclasses change behaviour through the protected hooks,
 * which do nothing here.
 */
package oracle.commonx.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * General class for parsing the configuration file content of one entry, reading all configuration parameters
 * and validating them. Subclasses can hook into the single steps.
 */
public class SemanticParser<GEAR extends CommonGear<?, ?, ?, ?>> {

    protected final Language lang;
    /**
     * analyze does not clear this list, so a second run adds its messages to those of the first.
     */
    protected final List<String> errors;
    protected final String prefix;
    protected final GEAR gear;
    /**
     * Null until analyze assigns it, so code run before analyze cannot use it.
     */
    protected UpgLogger logger;

    public SemanticParser(String prefix, GEAR gear) {
        this.lang = Language.getInstance();
        this.errors = new ArrayList<>();
        this.prefix = prefix;
        this.gear = gear;
    }

    /**
     * Main method for parsing parameters for one entry.
     * It should not be extended. If any modification is needed, overwrite the corresponding method of the steps.
     */
    public void analyze() {
        this.logger = gear.getLogger();
        logger.debug(this.getClass().getName());
        logger.info("Parsing parameters for entry " + prefix);

        List<ConfigParameter> allParams = gear.getAllParams();
        // Filtered once, before any value is read. The hooks receive this list, whose elements are
        // the same objects as in allParams.
        List<ConfigParameter> nestedParams = allParams.stream().filter(ConfigParameter::isNested).collect(Collectors.toList());

        // 1. Read all config parameters. Both global and the ones corresponding to current prefix from config file
        readParameters(allParams);

        // 2. Drop seed for unplug
        dropSeedForUnplug();

        // 3. Handle many PDBs without nested format
        manyPDBsNoNestedFormat(nestedParams, logger);

        // 4. Read nested parameters
        readNestedParameters(allParams);

        // 5. Move from non-cdb to PDB
        translateNonCdb2PDB(allParams, logger);

        // 6. Validate rules
        validateParametersRules(allParams);

        // 7. Validate nested parameters specific rules
        validateNestedAttributes(nestedParams);
    }

    /**
     * Method for validating all "local" and global parameters and applies required rules. Should not override
     */
    private void validateParametersRules(List<ConfigParameter> allParams) {
        // Shadows the field with the same gear logger.
        UpgLogger logger = gear.getLogger();
        logger.info(lang.entxt("UCF_VALIDATING"));
        for (ConfigParameter param : allParams) {
            if (param.isGlobal()) {
                String globalValue = param.getGlobalValue();
                String fullKeyGlobal = param.getGlobalKey();
                // Global values are checked with a null prefix. readParameters stores "N/A" for an
                // absent key, so that literal counts as missing.
                if (param.isRequired(gear, null) && globalValue.equals("N/A")) {
                    logger.error(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                    errors.add(lang.txt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                }
            }

            if (!param.isLocal()) {
                continue;
            }
            String dbValue = param.getValue(prefix);
            String fullKeyLocal = param.getLocalKey(prefix);

            if (param.isRequired(gear, prefix) && dbValue.equals("N/A")) {
                // A subclass message takes precedence and is recorded without being logged.
                // Otherwise the wording depends on whether the parameter is overridable.
                String errMessage = getParamErrorMessage(param);
                if (errMessage != null) {
                    errors.add(errMessage);
                } else if (param.isOverridable()) {
                    logger.error(lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                    errors.add(lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                } else {
                    logger.error(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                    errors.add(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                }
            }
        }
    }

    /**
     * Read both global and local parameters
     */
    private void readParameters(List<ConfigParameter> allParams) {
        FileParser parser = gear.getConfigFileParser();
        UpgLogger logger = gear.getLogger();
        Map<String, String[]> aliases = getAliases();

        for (ConfigParameter param : allParams) {
            // Parameters already marked processed keep their values and are skipped entirely,
            // including the alias lookup.
            if (param.isProcessed()) {
                continue;
            }
            if (param.isGlobal()) {
                String globalValue = parser.getOrDefault(param.getGlobalKey(), "N/A");
                param.setGlobalValue(globalValue, logger);
                param.logParameter(null, logger);
            }
            final String localKey = param.getLocalKey(prefix);
            String localValue = parser.getOrDefault(localKey, "N/A");

            // Aliases are tried only when the name has an alias list and the parser reports an
            // alias for the local key. The first alias with a value wins and replaces any value
            // read under the main key; for prefix upg1, run_dictionary_health tries
            // upg1.run_hcheck.
            if (aliases.containsKey(param.getName()) && parser.checkForAlias(localKey)) {
                String[] alias = aliases.get(param.getName());
                for (int i = 0; i < alias.length; i++) {
                    String aliasValue = parser.hasAlias(prefix + "." + alias[i]);
                    if (!aliasValue.equals("N/A")) {
                        localValue = aliasValue;
                        break;
                    }
                }
            }

            // A value of "N/A" leaves the stored local value unchanged, and a non-local parameter
            // never stores one.
            if (param.isLocal() && !localValue.equals("N/A")) {
                param.setValue(prefix, localValue, logger);
                param.logParameter(prefix, logger);
            }
        }
    }

    public boolean isValid() {
        return errors.size() == 0;
    }


    /**
     * Returns the same list that analyze fills, not a copy.
     */
    public List<String> errors() {
        return errors;
    }

    protected void validateNestedAttributes(List<ConfigParameter> nestedParams) {
        // nothing by default
    }

    protected void translateNonCdb2PDB(List<ConfigParameter> allParams, UpgLogger logger) {
        // nothing by default
    }

    /**
     * A non-null result replaces the standard message for a missing required local value.
     */
    protected String getParamErrorMessage(ConfigParameter param) {
        return null; // nothing by default
    }

    protected void readNestedParameters(List<ConfigParameter> allParams) {
        // nothing by default
    }


    protected void manyPDBsNoNestedFormat(List<ConfigParameter> nestedParams, UpgLogger logger) {
        // nothing by default
    }

    protected void dropSeedForUnplug() {
        // nothing by default
    }

    /**
     * Builds a new map on each call. Keys are parameter names, and values are alternative local
     * key names tried in order.
     */
    protected Map<String, String[]> getAliases() {
        String[] runHealthDictionaryAliases = {"run_hcheck"};
        Map<String, String[]> aliases = new HashMap<>();
        aliases.put("run_dictionary_health", runHealthDictionaryAliases);
        return aliases;
    }
}
