/*
 * Holds the shared state and checks used to resolve one database entry of the configuration. The
 * constructor reads the SID, home, TNS and LDAP admin values from either the source or the target
 * keys, then creates a database validator and registers it with the gear under the prefix.
 * Subclasses drive the steps from resolve(): validate SID and home, admin directories and
 * availability, ask the validator for version and CDB status, build the inclusion list, and copy
 * the values into the builder. Every check reports a problem by throwing ConfigurationError, and
 * "N/A" marks a parameter that is not set.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * The {@link Resolvable} is the base class of the resolvers of a database
 * configuration. It offers the common steps:
 * 1. validate the SID and the Oracle Home
 * 2. validate the admin directories
 * 3. validate the database availability
 * 4. find whether the database is a CDB
 * 5. generate the inclusion list and update the builder
 *
 * Subclasses define the order of these steps in {@link Resolvable#resolve()}.
 */
public abstract class Resolvable {

    /**
     * The instance which represents the validator of the real database.
     */
    final UpgradeSourceDBValidator dbValidator;

    /**
     * The prefix of the current parameter which is being evaluated.
     */
    final String prefix;

    /**
     * The main class which manages the configuration, with all
     * parameters, can be used to retrieve shared instances.
     */
    final UpgradeSettingsGear gear;

    /**
     * The parser of the configuration file.
     */
    final FileParser parser;

    /**
     * An instance of the logger. Logger is defined as class
     * attribute for better code reuse.
     */
    final UpgLogger logger;

    /**
     * A validator specialized for configuration information
     * only.
     */
    final UpgradeConfigValidator ucv;

    /**
     * The object which holds all parameters, fully resolved.
     */
    final UpgradeConfigBuilder builder;

    /**
     * Flag which identifies whether the current mode is a deployment.
     */
    final boolean isDeploy;

    /**
     * Instance of the translation source.
     */
    final Language lang = Language.getInstance();

    /**
     * Keep track whether the source database is involved in this
     * upgrade or not.
     */
    final boolean useSource;

    /**
     * Represents the configuration key for the
     * SID of the database.
     */
    final String sidKey;

    /**
     * Represents the configuration key for the
     * oracle_home of the database.
     */
    final String oracleHomeKey;

    /**
     * Represents the configuration key for the
     * tns_admin of the database.
     */
    final String tnsAdminKey;

    /**
     * Represents the configuration key for the
     * ldap_admin of the database.
     */
    final String ldapAdminKey;

    /**
     * Evaluated value of the <code>sid</code> parameter.
     */
    final String oracleSid;

    /**
     * Evaluated value of the <code>oracle_home</code> parameter.
     */
    final String oracleHome;

    /**
     * Evaluated value of the <code>tns_admin</code> parameter.
     */
    final String tnsAdmin;

    /**
     * Evaluated value of the <code>ldap_admin</code> parameter.
     */
    final String ldapAdmin;

    /**
     * Constructor for target or source database, depending on the source flag.
     *
     * @param prefix current upgrade targeted.
     * @param gear   for access to shared instances.
     * @param builder the currently built configuration.
     * @param useSource for indicating target or source.
     */
    public Resolvable(String prefix, UpgradeSettingsGear gear, UpgradeConfigBuilder builder, boolean useSource) {
        // Uses the sid parameter's local key for this prefix, so only callers with a different SID
        // key need the longer constructor.
        this(prefix, gear, builder, UpgradeConfigParameters.sid.getLocalKey(prefix), useSource);
    }

    /**
     * Constructor for target or source database, depending on the source flag and the SID key.
     *
     * @param prefix current upgrade targeted.
     * @param gear   for access to shared instances.
     * @param builder the currently built configuration.
     * @param sidKey the key to access the SID
     * @param useSource for indicating target or source.
     */
    public Resolvable(String prefix, UpgradeSettingsGear gear, UpgradeConfigBuilder builder, String sidKey, boolean useSource) {
        this.prefix = prefix;
        this.gear = gear;
        this.parser = gear.getConfigFileParser();
        this.logger = gear.getLogger();
        this.ucv = new UpgradeConfigValidator(this.logger);
        this.builder = builder;
        // The deploy flag is set before getSourceValidator runs at the end of the constructor,
        // which reads it to choose a database link.
        this.isDeploy = gear.getDeployMode().isDeploy();
        this.useSource = useSource;
        // Only the home, TNS and LDAP keys depend on useSource; the SID key is the one passed in,
        // in both branches.
        if (this.useSource) {
            this.sidKey = sidKey;
            this.oracleHomeKey = UpgradeConfigParameters.sourceHome.getLocalKey(prefix);
            this.tnsAdminKey = UpgradeConfigParameters.sourceTnsAdminDir.getLocalKey(prefix);
            this.ldapAdminKey = UpgradeConfigParameters.sourceLdapAdminDir.getLocalKey(prefix);
        } else {
            this.sidKey = sidKey;
            this.oracleHomeKey = UpgradeConfigParameters.targetHome.getLocalKey(prefix);
            this.tnsAdminKey = UpgradeConfigParameters.targetTnsAdminDir.getLocalKey(prefix);
            this.ldapAdminKey = UpgradeConfigParameters.targetLdapAdminDir.getLocalKey(prefix);
        }
        // Unlike the values below, the SID gets no "N/A" default; a null here is rejected before
        // the validator below is built from it.
        this.oracleSid = this.parser.getPropertyValue(sidKey);
        this.explodeIfNull(this.oracleSid, sidKey);
        // Home and admin directories fall back to "N/A", which validateAdminDir treats as not set.
        this.oracleHome = UpgradeConfigUtils.getValueOrDefault(this.parser, this.useSource ? UpgradeConfigParameters.sourceHome : UpgradeConfigParameters.targetHome, prefix, "N/A");
        this.tnsAdmin = UpgradeConfigUtils.getValueOrDefault(this.parser, this.useSource ? UpgradeConfigParameters.sourceTnsAdminDir : UpgradeConfigParameters.targetTnsAdminDir, prefix, "N/A");
        this.ldapAdmin = UpgradeConfigUtils.getValueOrDefault(this.parser, this.useSource ? UpgradeConfigParameters.sourceLdapAdminDir : UpgradeConfigParameters.targetLdapAdminDir, prefix, "N/A");
        // This call must stay last because the validator is built from the home, SID and admin
        // values assigned above. Registering it here makes it available through
        // gear.getValidator(prefix) before any resolve step runs.
        this.dbValidator = getSourceValidator();
    }

    /**
     * The top level method whichever parameter class shall implement. This
     * method should be used to define in which order each of the below methods
     * should be called.
     *
     * @throws ConfigurationError in case any configuration error is detected.
     */
    public abstract void resolve();

    /**
     * Validate that the current set SID and home are compatible with each
     * other.
     *
     * @throws ConfigurationError in case of validation failure.
     */
    void validateSidAndHome() {
        logger.info(this.lang.entxt("START"));
        // The plain parameter name, not the prefixed key, is what the directory check uses in its
        // messages.
        String oracleHomeParam = this.useSource ? UpgradeConfigParameters.sourceHome.getName() : UpgradeConfigParameters.targetHome.getName();
        // The null checks come first so the directory and pairing checks never receive a null
        // value.
        this.explodeIfNull(this.oracleSid, sidKey);
        this.explodeIfNull(this.oracleHome, oracleHomeKey);
        this.validateOracleHomeDirectory(this.oracleHome, oracleHomeParam);
        // isUpgrade is true for the target database and false for the source.
        this.validateOracleHomeSid(this.oracleHome, this.oracleSid, !this.useSource);
        logger.info(this.lang.entxt("END"));
    }

    /**
     * Define common values in the builder, for both options, source and target
     * database.
     */
    void updateBuilder(String dbVersion, boolean isCDB, List<Container> pdbs) {
        logger.info(this.lang.entxt("START"));
        // The version, SID, CDB flag and container list go to the same builder fields for both
        // sides; only the home and admin directories are routed by useSource.
        this.builder.dbVersion(dbVersion);
        this.builder.sid(this.oracleSid);
        this.builder.isCDB(isCDB);
        this.builder.pdbs(pdbs);
        if (this.useSource) {
            this.builder.sourceHome(this.oracleHome);
            this.builder.sourceTnsAdminDir(this.tnsAdmin);
            this.builder.sourceLdapAdminDir(this.ldapAdmin);
        } else {
            this.builder.targetHome(this.oracleHome);
            this.builder.targetTnsAdminDir(this.tnsAdmin);
            this.builder.targetLdapAdminDir(this.ldapAdmin);
        }
        logger.info(this.lang.entxt("END"));
    }

    /**
     * Validate the tnsadmin and ldapadmin directories.
     *
     * @throws ConfigurationError in case of validation failure.
     */
    void validateAdminDirs() {
        logger.info(this.lang.entxt("START"));
        ConfigParameter tnsParam = this.useSource ? UpgradeConfigParameters.sourceTnsAdminDir : UpgradeConfigParameters.targetTnsAdminDir;
        ConfigParameter ldapParam = this.useSource ? UpgradeConfigParameters.sourceLdapAdminDir : UpgradeConfigParameters.targetLdapAdminDir;
        // attemptCreation is false, so a missing directory is reported here and never created; a
        // value of "N/A" skips the check.
        this.validateAdminDir(this.parser.getOrDefault(tnsParam.getLocalKey(this.prefix), "N/A"), tnsParam.getName(), false);
        this.validateAdminDir(this.parser.getOrDefault(ldapParam.getLocalKey(this.prefix), "N/A"), ldapParam.getName(), false);
        logger.info(this.lang.entxt("END"));
    }

    /**
     * Entry point for generating the inclusion list, it performs the most
     * important parts of resolving an inclusion list.
     *
     * @param isCDB flag to derive actions on.
     * @param dbVersion current database version.
     * @return generated inclusion-list.
     */
    public List<Container> generateList(boolean isCDB, String dbVersion, boolean isPreupgrade) {
        // The non-CDB check runs before the early return, so a non-CDB with pdbs or exclusion_list
        // set fails instead of quietly getting an empty list.
        this.invalidArgumentPDBs(isCDB);
        if (!isCDB) {
            return Collections.emptyList();
        }
        return this.generateInclusionList(dbVersion, isPreupgrade);
    }

    /**
     * Given a database type, verifies that PDBs and exclusions are not
     * set in case of non CDB.
     *
     * @param isCDB boolean indicating if a non CDB is being processed.
     * @throws ConfigurationError in case of incompatibility spotted.
     */
    protected void invalidArgumentPDBs(boolean isCDB) {
        logger.info(this.lang.entxt("START"));
        if (isCDB) {
            return;
        }
        // A key counts as defined when its value differs from the "N/A" default.
        boolean pdbsDefined = !this.parser.getOrDefault(UpgradeConfigParameters.pdbs.getLocalKey(this.prefix), "N/A").equals("N/A");
        logger.info("pdbsDefined " + pdbsDefined);
        boolean excPdbsDefined = !this.parser.getOrDefault(UpgradeConfigParameters.exclusion_list.getLocalKey(this.prefix), "N/A").equals("N/A");
        logger.info("excPdbsDefined " + excPdbsDefined);
        if (!pdbsDefined && !excPdbsDefined) {
            logger.info(this.lang.entxt("END"));
            return;
        }
        // Reached only for a non-CDB that has at least one of the two keys set.
        throw new ConfigurationError(this.lang.entxt("UCM_55", this.prefix, this.oracleSid));
    }

    /**
     * Verifies that the pdbs defined in the current database match the provided
     * version.
     *
     * @param version  to be checked.
     * @param pdbs     to find in the source database.
     */
    protected void validatePDBSVersion(String version, List<Container> pdbs) {
        // Each container's pre-upgrade version is reduced to zero dots by UpgradeUtilities and
        // compared case-insensitively. The first mismatch throws, and an empty list passes.
        for (Container container : pdbs) {
            String pdb = container.getName();
            if (!UpgradeUtilities.convert_version_to_n_dots(this.dbValidator.findDBVersionBeforeUpgrade(pdb), 0).equalsIgnoreCase(version)) {
                throw new ConfigurationError(lang.txt("UCM_60"));
            }
        }
    }

    /**
     * Handles the generation of the inclusion list in case of CDB, which requires
     * interaction with the database, in order to verify that the information
     * provided by the user is compatible with the expectations.
     *
     * @return the generated inclusion list.
     * @throws ConfigurationError in case of invalid information.
     */
    protected List<Container> generateInclusionList(String dbVersion, boolean isPreupgrade) {
        String pdbList = this.parser.getOrDefault(UpgradeConfigParameters.pdbs.getLocalKey(this.prefix), "N/A");
        String pdbExc = this.parser.getOrDefault(UpgradeConfigParameters.exclusion_list.getLocalKey(this.prefix), "N/A");
        // pdbs and exclusion_list are mutually exclusive; setting both is a configuration error
        // for this prefix.
        if (!pdbList.equals("N/A") && !pdbExc.equals("N/A")) {
            throw new ConfigurationError(this.lang.txt("UCM_45", this.prefix));
        }
        List<Container> whitelistedContainers;
        // With no exclusion list the pdbs value is used, even when it is "N/A". The parameter
        // passed alongside tells the validator which of the two values it received.
        if (pdbExc.equals("N/A")) {
            whitelistedContainers = this.dbValidator.generateInclusionList(pdbList, dbVersion, UpgradeConfigParameters.pdbs, isPreupgrade);
        } else {
            whitelistedContainers = this.dbValidator.generateInclusionList(pdbExc, dbVersion, UpgradeConfigParameters.exclusion_list, isPreupgrade);
        }
        // A null list from the validator is reported as an invalid pdbs value for this prefix.
        if (whitelistedContainers == null) {
            throw new ConfigurationError(this.lang.txt("UCM_18", "pdbs", this.prefix));
        }
        return whitelistedContainers;
    }

    /**
     * Create a real source validator for obtaining information from the database.
     *
     * @return the built validator.
     */
    private UpgradeSourceDBValidator getSourceValidator() {
        DBLink dbLink;
        // In deployment mode any one cloned database supplies the link, and an empty clone list
        // gives null; outside deployment no link is used.
        if (this.isDeploy) {
            dbLink = this.builder.getClonedDBs().stream().findAny().map(ClonedDB::getDbLink).orElse(null);
        } else {
            dbLink = null;
        }
        // The oracle base is looked up through the gear with sourceBase or targetBase, matching
        // the side chosen by useSource.
        ConfigParameter baseParam = this.useSource ? UpgradeConfigParameters.sourceBase : UpgradeConfigParameters.targetBase;
        UpgradeSourceDBValidator validator = new UpgradeSourceDBValidator(this.oracleHome, this.oracleSid, gear.getOracleBaseOrElse(this.prefix, baseParam), this.tnsAdmin, this.ldapAdmin, this.gear, false, dbLink);
        // Registration under the prefix is how other code reaches this validator, such as the
        // morph step in RelocateResolver.generateList through gear.getValidator(prefix).
        this.gear.addValidatorToMap(this.prefix, validator);
        return validator;
    }

    /**
     * Validate the availability of the database, which is called both for target
     * and source, depending on the invocations.
     *
     * @throws ConfigurationError in case of DB unavailability.
     */
    void validateDBAvailability() {
        // reportConnectionErrors returns an optional message; when one is present it is thrown as
        // a ConfigurationError.
        this.dbValidator.reportConnectionErrors(this.prefix).ifPresent(error -> {
            throw new ConfigurationError(error);
        });
    }

    /**
     * Find the value of the cdb attribute within the current database.
     *
     * @param dbVersion  with preliminary retrieved value.
     * @return whether the database is CDB or non-CDB.
     */
    protected boolean findCDBValue(String dbVersion) {
        logger.debug("finding database cdb value [" + this.prefix + "]");
        String isCDBStr = this.dbValidator.findCDBValue(dbVersion);
        logger.info("cdb " + isCDBStr);
        // A null answer means the CDB status could not be determined, and resolution stops.
        if (isCDBStr == null) {
            throw new ConfigurationError(this.lang.txt("UCM_24", this.prefix));
        }
        // Only the exact, case-sensitive "YES" means CDB; any other value means non-CDB.
        return isCDBStr.equals("YES");
    }

    /**
     * Explode if the input parameter is null.
     *
     * @param propertyValue to be evaluated.
     * @param fullKey representing the evaluated property.
     * @throws ConfigurationError with the associated error message.
     */
    protected void explodeIfNull(String propertyValue, String fullKey) {
        if (propertyValue == null) {
            // The error is logged before the exception is thrown, with the full key in both the
            // log entry and the message.
            logger.errorBoth("UCF_LOCAL_PARAM_NO_VAL", fullKey);
            throw new ConfigurationError(this.lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKey));
        }
    }

    /**
     * For the given home, verify that the directory exists, and it is valid.
     *
     * @param oracleHome to be validated.
     * @param oracleHomeParam for producing an intelligible error.
     * @throws ConfigurationError in case of invalid O.H.
     */
    protected void validateOracleHomeDirectory(final String oracleHome, String oracleHomeParam) {
        logger.debug("validating ORACLE_HOME directory [" + this.prefix + "]");
        // validateDirectory gets the parameter name and logger for its own reporting; a false
        // result becomes UCM_27 with the prefix.
        if (!UpgradeUtilities.validateDirectory(oracleHome, oracleHomeParam, this.logger)) {
            throw new ConfigurationError(this.lang.txt("UCM_27", oracleHomeParam, this.prefix));
        }
    }

    /**
     * For the given couple of home and instance name, check that
     * such database, with the sid provided, is valid.
     *
     * @param oracleHome to be validated.
     * @param oracleSid  to be validated.
     * @param isUpgrade  to specify target or source.
     * @throws ConfigurationError in case of invalid O.H.
     */
    protected void validateOracleHomeSid(final String oracleHome, final String oracleSid, boolean isUpgrade) {
        logger.debug("validating ORACLE_HOME & ORACLE_SID [" + this.prefix + "]");
        if (!ucv.validateOHSid(oracleHome, oracleSid, isUpgrade)) {
            throw new ConfigurationError(this.lang.txt("UCM_19", this.prefix));
        }
    }

    /**
     * Verify that the admin directory provided is valid for the Oracle Net
     * operations, like TNS_ADMIN or LDAP_ADMIN.
     *
     * @param admin to be verified.
     * @param adminParam for more intelligible error.
     * @param attemptCreation whether a missing absolute directory should be
     *                        created.
     *
     * @throws ConfigurationError in case of invalid directory.
     */
    protected void validateAdminDir(String admin, String adminParam, boolean attemptCreation) {
        logger.debug("validating adminParam directory [" + this.prefix + "]");
        // An unset directory is optional and skips every check, including creation.
        if (admin.equals("N/A")) {
            return;
        }
        if (attemptCreation) {
            Path adminPath = Paths.get(admin);
            // Only an absolute path that does not exist is created, along with any missing
            // parents; a relative path is left to the validation below.
            if (adminPath.isAbsolute() && !Files.exists(adminPath)) {
                try {
                    logger.info(this.lang.entxt("MKDIR", adminPath));
                    Files.createDirectories(adminPath);
                } catch (IOException e) {
                    // A creation failure is reported with the path that could not be created.
                    throw new ConfigurationError(this.lang.txt("MKDIR_FAILED", adminPath));
                }
            }
        }
        // Validation runs whether or not a directory was just created.
        if (!UpgradeUtilities.validateDirectory(admin, adminParam, logger)) {
            throw new ConfigurationError(this.lang.txt("UCM_27", adminParam, this.prefix));
        }
    }

}
