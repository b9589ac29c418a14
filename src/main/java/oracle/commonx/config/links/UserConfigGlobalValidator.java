package oracle.commonx.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * Checks the global part of the configuration file before the entries are worked out:
 * <ul>
 * <li>each {@code global.<name>} key should name a parameter the utility takes globally: the others are
 * reported and removed;</li>
 * <li>when the utility lists the PDBs of an entry in a parameter (given to the constructor), each name
 * listed must be a valid PDB name, or {@code *} for all of them.</li>
 * </ul>
 * The invalid PDB names found stop the start with one configuration error.
 */
public final class UserConfigGlobalValidator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    static final String GLOBAL_PREFIX = "global.";
    static final String ALL_PDBS = "*";
    static final Pattern PDB_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,127}$");

    private final Language lang = Language.getInstance();
    private final ConfigParameter pdbsParameter;

    /**
     * @param pdbsParameter parameter listing the PDBs of an entry, null when the utility has none
     */
    public UserConfigGlobalValidator(ConfigParameter pdbsParameter) {
        this.pdbsParameter = pdbsParameter;
    }

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        final FileParser parser = gear.getConfigFileParser();
        if (parser == null) {
            nextLink(gear);
            return;
        }
        final List<String> problems = new ArrayList<>();
        final List<ConfigParameter> allParams = gear.getAllParams();
        for (String key : parser.getProperties().stringPropertyNames()) {
            if (!key.startsWith(GLOBAL_PREFIX)) {
                continue;
            }
            final String name = key.substring(GLOBAL_PREFIX.length());
            final boolean known = allParams.stream()
                    .anyMatch(param -> param.isGlobal() && param.getName().equalsIgnoreCase(name));
            if (!known) {
                logger.warnBoth("DELETE_UNKNOWN_PARAM", key);
                parser.deleteProperty(key);
            }
        }
        if (pdbsParameter != null) {
            for (String prefix : gear.getDirtyPrefixes()) {
                CommonConfigUtils.getValue(parser, pdbsParameter, prefix)
                        .ifPresent(pdbs -> checkPdbNames(pdbsParameter.getLocalKey(prefix), pdbs, problems, logger));
            }
        }
        if (!problems.isEmpty()) {
            final Map<String, List<String>> errors = new LinkedHashMap<>();
            errors.put(lang.txt("UCF_VALIDATING"), problems);
            CommonConfigUtils.evaluateErrors(errors, logger);
        }
        nextLink(gear);
    }

    private void checkPdbNames(String key, String pdbs, List<String> problems, UpgLogger logger) {
        for (String pdb : pdbs.split(",")) {
            final String name = pdb.trim();
            if (!name.equals(ALL_PDBS) && !PDB_NAME.matcher(name).matches()) {
                logger.error(lang.entxt("INVALID_VALUE", key, name));
                problems.add(lang.txt("INVALID_VALUE", key, name));
            }
        }
    }
}
