/*
 * Collects an Oracle home's version, base, base config and base home by running the home's own
 * oraversion, orabase, orabaseconfig and orabasehome programs through ProcessExecutor.
 * runAllUtilities drives the whole set for one home, and the static runUtility runs a single one
 * on a fresh instance. Each no-argument getter wraps a worker that throws COM104 on failure, then
 * catches it, logs it and returns a fallback string, so callers get a value rather than a
 * CommonException. A failed base lookup with any error code other than -1 also inspects
 * install/orabasetab on non-Windows systems and logs warnings about it.
 */
package oracle.commonx.config;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonDbValidator;
import oracle.commons.utils.errors.COM104;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Derives Oracle home details (version, base, base config, base home) by running
 * the corresponding utilities of the Oracle home.
 */
public class OracleHomeValidator {

    private final String oracleHome;
    /**
     * Appears only in the log messages of a successful or failed orabaseconfig run; runUtility
     * passes "N/A".
     */
    private final String dbName;
    private final CommonDbValidator dbValidator;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public OracleHomeValidator(String oracleHome, String dbName, CommonDbValidator dbValidator, UpgLogger logger) {
        this.oracleHome = oracleHome;
        this.dbName = dbName;
        // A null argument is replaced by a validator whose getDBVersion returns an empty Optional,
        // so the field is never null and runAllUtilities falls back to oraversion.
        this.dbValidator = dbValidator != null ? dbValidator : Optional::empty;
        this.logger = logger;
    }

    public static OracleHomeValidator newInstance(String oracleHome, String dbName, CommonDbValidator dbValidator, UpgLogger logger) {
        return new OracleHomeValidator(oracleHome, dbName, dbValidator, logger);
    }

    public OHDetails runAllUtilities() {
        // The directory check comes first, so a missing home starts no utility at all.
        boolean ohExists = Utilities.validateDirectory(oracleHome, "N/A", logger, false);
        // orElse evaluates its argument before the Optional is checked, so oraversion runs for an
        // existing home even when the validator already supplies a version.
        String version = (String) dbValidator.getDBVersion().orElse(ohExists ? getOracleVersion() : "N/A");
        // For a missing home all three path values are "N/A", and the version is "N/A" unless the
        // validator supplied one.
        if (!ohExists) {
            return new OHDetails(version, "N/A", "N/A", "N/A");
        }
        String oraBase = getOracleBase();

        // An unknown version is treated like a recent one, so both utilities are still tried. A
        // version comparing below Version.V122 skips orabaseconfig and orabasehome and reports the
        // Oracle home for both.
        boolean runUtility122 = version.equals("N/A") || Utilities.cmpVersions(version, Version.V122) >= 0;
        String oraBaseConfig = runUtility122 ? getOracleBaseConfig() : oracleHome;
        String oraBaseHome = runUtility122 ? getOracleBaseHome() : oracleHome;
        return new OHDetails(version, oraBase, oraBaseConfig, oraBaseHome);
    }

    /**
     * Returns "N/A" when oraversion is missing, fails or prints nothing. Only CommonException is
     * caught.
     */
    private String getOracleVersion() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleVersion = getOracleVersion(env, executeProcess);
            logger.info(lang.entxt("ORAVERSION_VALUE", oracleHome, oracleVersion));
            return oracleVersion;
        } catch (CommonException e) {
            logger.info(lang.entxt("ORAVERSION_DERIVE_FAIL", oracleHome), lang.txt("ORAVERSION_DERIVE_FAIL", oracleHome));
            return "N/A";
        }
    }

    /**
     * Returns "N/A" on failure, like the version lookup.
     */
    private String getOracleBase() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBase = getOracleBase(env, executeProcess);
            logger.info(lang.entxt("ORABASE_VALUE", oracleHome, oracleBase));
            return oracleBase;
        } catch (CommonException e) {
            logger.info(lang.entxt("ORABASE_DERIVE_FAIL", oracleHome), lang.txt("ORABASE_DERIVE_FAIL", oracleHome));
            return "N/A";
        }
    }

    /**
     * Falls back to the Oracle home rather than "N/A", which matches what runAllUtilities reports
     * for older versions.
     */
    private String getOracleBaseHome() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBaseHome = getOracleBaseHome(env, executeProcess);
            logger.info(lang.entxt("ORABASEHOME_VALUE", oracleHome, oracleBaseHome));
            return oracleBaseHome;
        } catch (CommonException e) {
            logger.info(lang.entxt("ORABASEHOME_DERIVE_FAIL", oracleHome), lang.txt("ORABASEHOME_DERIVE_FAIL", oracleHome));
            return oracleHome;
        }
    }

    /**
     * Falls back to the Oracle home, like the base home lookup.
     */
    private String getOracleBaseConfig() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            String oracleBaseConfig = getOracleBaseConfig(env, executeProcess);
            logger.info(lang.entxt("ORABASECFG_VALUE", oracleHome, oracleBaseConfig));
            return oracleBaseConfig;
        } catch (CommonException e) {
            logger.info(lang.entxt("ORABASECFG_DERIVE_FAIL", oracleHome), lang.txt("ORABASECFG_DERIVE_FAIL", oracleHome));
            return oracleHome;
        }
    }

    /**
     * Runs oraversion with -compositeVersion and newlines trimmed. Success needs both a successful
     * run and non-empty output. Otherwise it logs and throws COM104 naming the utility.
     */
    private String getOracleVersion(ExecutionEnv env, ExecuteProcess executeProcess) throws CommonException {
        final String imageName = "oraversion";
        List<String> additionalStuff = Collections.singletonList("-compositeVersion");
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, additionalStuff, true);
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            return pResult.getRawOutput();
        }

        String msgeng = lang.entxt("ORAVERSION_UNKNOWN");
        String msgloc = lang.txt("ORAVERSION_UNKNOWN");
        logger.error(msgeng, msgloc);
        throw new COM104(imageName);
    }

    private String getOracleBase(ExecutionEnv env, ExecuteProcess executeProcess) throws CommonException {

        final String imageName = "orabase";
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, null, true);
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            return pResult.getRawOutput();
        }

        String msgeng = lang.entxt("ORABASE_UNKNOWN");
        String msgloc = lang.txt("ORABASE_UNKNOWN");
        logger.error(msgeng, msgloc);
        // An error code of -1 skips the orabasetab check. Any other failure code runs it, so its
        // warnings follow the ORABASE_UNKNOWN error and come before COM104 is thrown.
        if (pResult.getErrorCode() != -1) {
            checkOraBaseTab(env);
        }
        throw new COM104(imageName);
    }

    private String getOracleBaseConfig(ExecutionEnv env, ExecuteProcess executeProcess) throws CommonException {
        final String imageName = "orabaseconfig";
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, null, true);

        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            // The success message uses dbName, not the home, and only the English text is logged.
            String msgeng = lang.entxt("ORABASECFG_VALUE", dbName, pResult.getLoggedOutput());
            logger.info(msgeng);
            return pResult.getRawOutput();
        }

        String msgeng = lang.entxt("ORABASECFG_UNKNOWN");
        String msgloc = lang.txt("ORABASECFG_UNKNOWN");
        logger.error(msgeng, msgloc);

        // Output from a failed run is still logged, in English and localized form, to show what
        // orabaseconfig printed.
        if (!pResult.hadNoOutput()) {
            msgeng = lang.entxt("ORABASECFG_VALUE", dbName, pResult.getLoggedOutput());
            msgloc = lang.txt("ORABASECFG_VALUE", dbName, pResult.getLoggedLocalOutput());
            logger.error(msgeng, msgloc);
        }
        if (pResult.getErrorCode() != -1) {
            checkOraBaseTab(env);
        }
        throw new COM104(imageName);
    }

    private String getOracleBaseHome(ExecutionEnv env, ExecuteProcess executeProcess) throws CommonException {

        final String imageName = "orabasehome";
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, null, true);

        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            return pResult.getRawOutput();
        }

        String msgeng = lang.entxt("ORABASEHOME_UNKNOWN");
        String msgloc = lang.txt("ORABASEHOME_UNKNOWN");
        // Unlike the other workers, this one runs the orabasetab check before it logs the error.
        if (pResult.getErrorCode() != -1) {
            checkOraBaseTab(env);
        }
        logger.error(msgeng, msgloc);
        throw new COM104(imageName);
    }

    /**
     * Produces only warnings and returns; the caller still throws COM104 afterwards.
     */
    private void checkOraBaseTab(ExecutionEnv env) throws CommonException {

        // Windows systems skip the check entirely.
        if (Constants.IS_WINDOWS) {
            return; // not needed on Windows
        }
        File oraBaseTab = new File(String.join(Constants.FILE_SEP, env.getOracleHome(), "install", "orabasetab"));
        if (!oraBaseTab.exists()) {
            logger.warn(lang.entxt("ORABASETAB_MISSING"), lang.txt("ORABASETAB_MISSING"));
            return;
        }
        if (!oraBaseTab.canRead()) {
            logger.warn(lang.entxt("ORABASETAB_NO_PRIVS"), lang.txt("ORABASETAB_NO_PRIVS"));
            return;
        }
        String oraBaseTabContent = Utilities.readFile(oraBaseTab.getAbsolutePath());
        // Looks for a line that starts with this exact home followed by a colon and then at least
        // two more colons. Pattern.quote keeps path characters literal, and MULTILINE lets ^ match
        // at each line start. For home /u01/db the line /u01/db:/u01/base:name:N: matches, but
        // /u01/db2:/u01/base:name:N: does not.
        Pattern oraBaseTabPattern = Pattern.compile("^" + Pattern.quote(env.getOracleHome()) + ":.*:.*:", Pattern.MULTILINE);
        Matcher oraBaseTabMatcher = oraBaseTabPattern.matcher(oraBaseTabContent);
        if (!oraBaseTabMatcher.find()) {
            logger.warn(lang.entxt("ORABASETAB_INVALID_CONTENT"), lang.txt("ORABASETAB_INVALID_CONTENT"));
        }
    }

    /**
     * Runs a single utility of the given Oracle home.
     *
     * @param oh String representation of the Oracle_Home for this
     * @param utility the Oracle Home Utility to run
     * @param logger logger used while running the utility
     *
     * @return String of output from the utility, or 'N/A' if the Oracle home is
     *         'N/A' or the utility failed (the Oracle home itself for
     *         orabasehome and orabaseconfig)
     */
    public static String runUtility(String oh, OhUtility utility, UpgLogger logger) {
        // oh must not be null. The "N/A" check returns before any utility runs, so even
        // orabasehome yields "N/A" here and not the home.
        if (oh.equals("N/A")) {
            return "N/A";
        }
        Function<OracleHomeValidator, String> validatorFunction;
        // Method references to the private no-argument getters give each result the same
        // catch-and-fallback handling as runAllUtilities. An OhUtility constant not listed here
        // throws IllegalStateException.
        switch (utility) {
            case orabase:
                validatorFunction = OracleHomeValidator::getOracleBase;
                break;
            case oraversion:
                validatorFunction = OracleHomeValidator::getOracleVersion;
                break;
            case orabasehome:
                validatorFunction = OracleHomeValidator::getOracleBaseHome;
                break;
            case orabaseconfig:
                validatorFunction = OracleHomeValidator::getOracleBaseConfig;
                break;
            default:
                throw new IllegalStateException();
        }
        // A new instance per call, with "N/A" as the database name and a null validator that the
        // constructor replaces.
        return validatorFunction.apply(newInstance(oh, "N/A", null, logger));
    }
}
