/*
 * Static helpers that read, check and place an upgrade configuration, using the string "N/A"
 * throughout to mean "no value". Parameter values are resolved from a parsed config file in
 * layers: a prefixed local key, then the global key, then the parameter's default. Other helpers
 * check startTime and env values, choose the log directory, work out TNS_ADMIN defaults for source
 * and target homes, and parse patch records. setDefaultLocation stores a default log location on
 * the gear, which getLogsLocation and createOrabaseDefaultDir later read, so it must run before
 * them.
 */
package oracle.commonx.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.ResourceKey;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.commonx.windows.WinRegistry;

public class CommonConfigUtils {

    private static final Language lang = Language.getInstance();

    /**
     * Protected so the class can be subclassed; every member is static.
     */
    protected CommonConfigUtils() {
    }

    /**
     * Copies every key of the build-info bundle into a TreeMap, so callers get the entries sorted
     * by key.
     */
    public static Map<String, String> buildInfo() {
        ResourceBundle buildInfo = BootSettings.getOptions().getBundle(ResourceKey.BUILD_INFO);
        Map<String, String> map = new TreeMap<>();
        Enumeration<String> enumeration = buildInfo.getKeys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            final String value;
            if (buildInfo.containsKey(key)) {
                value = buildInfo.getString(key);
            } else {
                value = "N/A";
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * If the file exists, it is renamed to its path as given plus formattedDate (e.g. "cfg.txt"
     * with "_1200" becomes "cfg.txt_1200"), and then the parent directory is created if needed.
     * The config file itself is not created here, and a failed move or mkdirs throws
     * ConfigurationError.
     */
    public static void makeConfigFile(String configValue, String formattedDate) {
        File configFile = new File(configValue);
        String configPath = configFile.getAbsolutePath();
        Path path = Paths.get(configPath);
        File configDir = path.getParent().toFile();
        if (configFile.exists()) {
            String fileName = configFile + formattedDate;
            Path destPath = Paths.get(fileName);
            try {
                Files.move(path, destPath);
            } catch (IOException e) {
                throw new ConfigurationError(e.getMessage());
            }
        }
        // A regular file at the parent path makes mkdirs fail, which surfaces as MKDIRS_ERROR.
        if (!configDir.isDirectory() || !configDir.exists()) {
            if (!configDir.mkdirs()) {
                throw new ConfigurationError(
                        lang.txt("MKDIRS_ERROR", configPath));

            }
        }
    }

    /**
     * A configured base wins; otherwise the base is derived from the configured home through
     * OracleHomeValidator with orabase, and "N/A" is returned when neither is set.
     */
    public static String getOracleBaseValue(FileParser configFileParser, String prefix, ConfigParameter homeParam, ConfigParameter baseParam, UpgLogger logger) {
        String oracleHome = getValueOrDefault(configFileParser, homeParam, prefix, "N/A");
        String oracleBase = getValueOrDefault(configFileParser, baseParam, prefix, "N/A");
        if (!oracleBase.equals("N/A")) {
            return oracleBase;
        }
        return oracleHome.equals("N/A") ? "N/A" : OracleHomeValidator.runUtility(oracleHome, OhUtility.orabase, logger);
    }

    public static String getValueOrDefault(FileParser parser, ConfigParameter param, String prefix, String defaultValue) {
        return getValue(parser, param, prefix).orElse(defaultValue);
    }

    /**
     * Resolution order: non-local parameter gives empty; a real value under the prefixed key; the
     * global value, but only for overridable parameters; the parameter default. Example: the local
     * key is "N/A" and the global key is set, so an overridable parameter returns the global
     * value, while a non-overridable one ignores it and falls to its default.
     */
    public static Optional<String> getValue(FileParser parser, ConfigParameter param, String prefix) {
        if (!param.isLocal()) {
            return Optional.empty();
        }
        String localValue = parser.getOrDefault(param.getLocalKey(prefix), null);
        if (localValue != null && !localValue.equals("N/A")) {
            return Optional.of(localValue);
        }
        Optional<String> globalValueO = getGlobalValue(parser, param);
        if (param.isOverridable() && globalValueO.isPresent()) {
            return globalValueO;
        }
        String defaultValue = param.getDefaultValue();
        return defaultValue != null && !defaultValue.equals("N/A") ? Optional.of(defaultValue) : Optional.empty();
    }

    /**
     * For an overridable parameter with no global value this returns empty rather than the
     * default, so getValue still reaches its own default step.
     */
    public static Optional<String> getGlobalValue(FileParser parser, ConfigParameter param) {
        if (!param.isGlobal()) {
            return Optional.empty();
        }
        String globalValue = parser.getOrDefault(param.getGlobalKey(), null);
        if (globalValue != null && !globalValue.equals("N/A")) {
            return Optional.of(globalValue);
        }
        if (param.isOverridable()) {
            return Optional.empty();
        }
        String defaultValue = param.getDefaultValue();
        return defaultValue != null && !defaultValue.equals("N/A") ? Optional.of(defaultValue) : Optional.empty();
    }

    /**
     * Only a real value under the prefixed key counts; global values and defaults do not.
     */
    public static boolean isDefinedLocally(FileParser parser, ConfigParameter param, String prefix) {
        if (!param.isLocal()) {
            return false;
        }
        String localValue = parser.getOrDefault(param.getLocalKey(prefix), null);
        return localValue != null && !localValue.equals("N/A");
    }

    /**
     * An empty map returns normally; otherwise every key and its messages are joined one per line
     * into a single ConfigurationError, in the map's iteration order.
     */
    public static void evaluateErrors(final Map<String, List<String>> errors, final UpgLogger logger) {
        logger.debug("evaluateErrors " + errors.size());
        if (errors.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : errors.entrySet()) {
            sb.append(e.getKey()).append(System.lineSeparator());
            for (String s : e.getValue()) {
                sb.append(s).append(System.lineSeparator());
            }
        }
        throw new ConfigurationError(sb.toString());
    }

    /**
     * Accepts "+" followed by one or two number-unit pairs with unit h or m, in either case;
     * groups 2 and 4 hold the units. For "+2h30m" the groups are "2h", "h", "30m", "m"; for "+5m"
     * groups 3 and 4 are null.
     */
    public static Pattern startTimePattern() {
        return Pattern.compile("^\\+(\\d+([hm]))(\\d+([hm]))?$",
                Pattern.CASE_INSENSITIVE);
    }

    /**
     * Accepts "NOW", a relative "+…h…m" offset, or an absolute "dd/MM/yyyy HH:mm:ss" time; errors
     * go to both the log and stderr.
     */
    public static boolean validateStartTime(String startTime, UpgLogger logger) {
        Pattern pattern = startTimePattern();
        String dateExpression = " #h#m | #h | #m";
        String startTimeStr = "startTime = ";
        String startTimeInfo = startTimeStr + "dd/MM/yyyy HH:mm:ss";
        String startTimeInfoExpr = startTimeStr + dateExpression;

        if (startTime.equalsIgnoreCase("NOW")) {
            return true;
        }

        Matcher m = pattern.matcher(startTime);
        if (m.find()) {
            logger.info(lang.entxt("UCV_M30", startTime));
            for (int i = 1; i <= m.groupCount(); i++) {
                logger.info("group " + i + " -> " + m.group(i));
            }
            // The pattern always has four groups, so this branch depends only on whether a second
            // pair exists. "+1h2H" is rejected because units are compared ignoring case.
            if (m.groupCount() == 4 && m.group(4) != null) {
                boolean sameUnit = m.group(2).equalsIgnoreCase(m.group(4));
                if (sameUnit) {
                    logger.errorBoth("INVALID_VALUE",startTimeInfoExpr, startTime);
                    StdUtil.errPrintln(lang.txt("INVALID_VALUE", startTimeInfoExpr, startTime));
                }
                return !sameUnit;
            }
            return true;
        } else {
            try {
                // A default SimpleDateFormat is lenient and ignores trailing text, so the value is
                // formatted back and compared below. That rejects inputs like "32/01/…" that roll
                // over, unpadded fields like "1/2/…", and inputs with extra characters.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = sdf.parse(startTime);
                if (startTime.equals(sdf.format(date))) {
                    return true;
                } else {
                    logger.error(lang.entxt("INVALID_VALUE", startTimeInfo, startTime), lang.txt("INVALID_VALUE", startTimeInfo, startTime));
                    StdUtil.errPrintln(lang.txt("INVALID_VALUE", startTimeInfo, startTime));
                    return false;
                }
            } catch (ParseException ex) {
                logger.error(lang.entxt("INVALID_VALUE", startTimeInfo, ex.getMessage()), lang.txt("INVALID_VALUE", startTimeStr, "dd/MM/yyyy HH:mm:ss"));
                StdUtil.errPrintln(lang.txt("INVALID_VALUE", startTimeInfo, ex.getMessage()));
                return false;
            }
        }
    }

    /**
     * "N/A" means unset and passes; otherwise find() accepts a match anywhere in the string unless
     * the env pattern is anchored.
     */
    public static boolean validateCustomEnv(String customEnv, UpgLogger logger) {
        if (customEnv.equals("N/A")) {
            return true;
        }
        Matcher envMatcher = ExecutionEnv.getParameterPattern().matcher(customEnv);
        boolean envParamOK = envMatcher.find();
        if (!envParamOK) {
            logger.error(lang.entxt("INVALID_VALUE", CommonConfigParameters.env.getName(), customEnv),
                    lang.txt("INVALID_VALUE", CommonConfigParameters.env.getName(), customEnv));
        }
        return envParamOK;
    }

    /**
     * All parameters go into one info message, each followed by a blank line.
     */
    public static void printParameterValues(CommonGear<?, ?, ?, ?> gear) throws ArrayIndexOutOfBoundsException {
        StringBuilder sb = new StringBuilder();
        gear.getAllParams().forEach(param -> sb.append(param.toString())
                .append(Constants.NEW_LINE)
                .append(Constants.NEW_LINE));
        gear.getLogger().info(sb.toString());
    }

    /**
     * Expects five '#'-separated fields: a date in "dd-MM-yyyy HH:mm:ss", three strings, and an
     * int; extra fields are ignored. Fewer fields log UCDBV_PATCH_RECORD_INVALID and rethrow,
     * while bad date or number text propagates without that log.
     */
    public static void processPatchRecord(List<PatchRecord> patchList, String record,
                                          UpgLogger logger, String conName) {
        String[] parts = record.split("#");
        logger.info(lang.entxt("UCDBV_PATCH_RECORD", conName, record));
        logger.info(lang.entxt("UCDBV_PATCH_RECORD_PARSE",
                parts.length, Arrays.toString(parts)));
        try {
            DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
            patchList.add(
                    PatchRecord.newInstance(
                            LocalDateTime.parse(parts[0], dateFormat), parts[1],
                            parts[2], parts[3], Integer.parseInt(parts[4])));
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.errorBoth("UCDBV_PATCH_RECORD_INVALID");
            throw e;
        }
    }

    /**
     * Falls back to the gear's default location when there is no parser, when validation fails, or
     * when neither key is set. globalLogDir takes precedence over autoUpgLogDir, with a warning
     * when both are present. The log flag only controls stderr output.
     */
    public static <GEAR extends CommonGear<?, ?, ?, ?>> Path getLogsLocation(
            FileParser configFileParser, GEAR gear, boolean log) {
        Path defaultLocation = Paths.get(gear.getDefaultLogLocation());
        ConfigParameter globalLogDirConfigParam =
                CommonConfigParameters.globalLogDir;
        ConfigParameter autoupgLogDirConfigParam =
                CommonConfigParameters.autoUpgLogDir;

        if (configFileParser == null) {
            if (log) {
                StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_4", globalLogDirConfigParam.getGlobalKey(), defaultLocation));
            }
            return defaultLocation;
        }

        String globalLogDir = configFileParser.getPropertyValue(
                globalLogDirConfigParam.getGlobalKey());
        String autoupgLogDir = configFileParser.getPropertyValue(
                autoupgLogDirConfigParam.getGlobalKey());

        // Only the value that would be chosen is validated, and null is passed when neither key is
        // set.
        String error = gear.validateGlobalLogDir(globalLogDir != null ? globalLogDir : autoupgLogDir);
        if (error != null) {
            if (log) {
                StdUtil.errPrintln(error);
            }
            return defaultLocation;
        }

        final String path;

        if (globalLogDir != null) {
            path = globalLogDir;
            if (log && autoupgLogDir != null) {
                StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_9",
                        autoupgLogDirConfigParam.getGlobalKey(),
                        globalLogDirConfigParam.getGlobalKey()));
            }
        } else if (autoupgLogDir != null) {
            path = autoupgLogDir;
        } else {
            path = null;
        }

        boolean globalDirSpecified = path != null;
        // The flag is set only on this path; the earlier returns leave the gear's flag unchanged.
        gear.setGlobalLogDirSet(globalDirSpecified);

        if (!globalDirSpecified) {
            if (log) {
                StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_4", globalLogDirConfigParam.getGlobalKey(), defaultLocation));
            }
            return defaultLocation;
        }

        return Paths.get(path);
    }

    /**
     * Builds <base>/cfgtoollogs/<utility name>, or <TMP_DIR>/<utility name> when no base is found;
     * "N/A" replaces the name when no utility is set. Example: base "/opt/base" with utility name
     * "x" gives "/opt/base/cfgtoollogs/x".
     */
    public static <GEAR extends CommonGear<?, ?, ?, ?>> void setDefaultLocation(
            FileParser configFileParser,
            GEAR gear) {
        Path oracleBase = getOracleBaseFromConfig(configFileParser, gear);
        Path defaultDir = oracleBase != null ? oracleBase.resolve("cfgtoollogs") : Paths.get(Constants.TMP_DIR);

        Path defaultLocation = defaultDir.resolve(
                BootSettings.getOptions()
                        .getUtility()
                        .map(Utility::getFilesystemName)
                        .orElse("N/A"));
        gear.setDefaultLogLocation(defaultLocation.toString());
    }

    /**
     * Get the first Oracle base from Config file, sorted lexicographically.
     * It can return null.
     *
     * @param configFileParser FileParser
     * @param gear             Gear
     */
    private static <GEAR extends CommonGear<?, ?, ?, ?>> Path getOracleBaseFromConfig(
            FileParser configFileParser,
            GEAR gear) {

        if (configFileParser == null) {
            return null;
        }
        // A set removes bases repeated across prefixes.
        Set<String> oracleBases = new HashSet<>();
        for (String prefix : configFileParser.getUsablePrefixes()) {
            oracleBases.addAll(gear.getOracleBaseValuesFromPrefix(configFileParser, prefix));
        }
        // "N/A" is filtered before sorting, so the sentinel can never be picked as a base.
        return oracleBases
                .stream()
                .filter(oracleBase -> !oracleBase.equals("N/A"))
                .sorted()
                .map(oracleBase -> Paths.get(oracleBase))
                .findFirst().orElse(null);
    }

    public static Optional<String> getWindowsRegistryKey(String oracleHome) {
        return Utilities.getWindowsRegistryKey(oracleHome);
    }

    /**
     * Precedence when no directory is given: the cluster's RAC TNS value, then the Windows
     * registry TNS_ADMIN under the home's key, then <orabasehome>/network/admin, then "N/A".
     * Because orElse evaluates its argument eagerly, the registry is read even when a RAC value
     * wins.
     */
    public static String getDefaultSourceTnsAdmin(String sourceTnsAdminDir,
                                                  String sourceHome,
                                                  String sourceOrabaseHome,
                                                  RACPojo sourceCluster,
                                                  boolean isWindows,
                                                  UpgLogger logger) {
        if (sourceTnsAdminDir.equals("N/A")) {

            String sourceTnsAdminRegistry =
                    isWindows ?
                            WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE,
                                    getWindowsRegistryKey(sourceHome).orElse("N/A"),
                                    ExecutionEnv.EnvVar.TNS_ADMIN.name(), logger).orElse("N/A") :
                            "N/A";

            String defaultTnsAdmin = sourceOrabaseHome.equals("N/A") ?
                    "N/A" :
                    String.join(Constants.FILE_SEP, sourceOrabaseHome, "network", "admin");
            return Optional.ofNullable(sourceCluster)
                    .map(RACPojo::getTnsRac)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .orElse(getDefaultTnsAdmin(defaultTnsAdmin, sourceTnsAdminRegistry));
        }
        return sourceTnsAdminDir;
    }

    public static String getDefaultTargetTnsAdmin(String targetTnsAdminDir,
                                                  String targetHome,
                                                  String targetOrabaseHome,
                                                  RACPojo targetCluster,
                                                  String sourceOrabaseHome,
                                                  RACPojo sourceCluster,
                                                  CommonWorkOption option,
                                                  boolean isWindows,
                                                  UpgLogger logger) {
        if (targetTnsAdminDir.equals("N/A")) {

            final Optional<String> racTns;
            // A RAC value is used only when both clusters are known. For an in-place upgrade the
            // source path is rebased, e.g. "/s/network/admin" with source "/s" and target "/t"
            // becomes "/t/network/admin".
            if (sourceCluster == null || targetCluster == null) {
                racTns = Optional.empty();
            } else if (option.isInPlaceUpgrade()) {
                racTns = sourceCluster.getTnsRac()
                        .map(tns_admin -> tns_admin.replace(sourceOrabaseHome, targetOrabaseHome));
            } else {
                racTns = targetCluster.getTnsRac();
            }

            String targetTnsAdminRegistry =
                    isWindows ?
                            WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE,
                                    getWindowsRegistryKey(targetHome).orElse("N/A"),
                                    ExecutionEnv.EnvVar.TNS_ADMIN.name(), logger).orElse("N/A") :
                            "N/A";

            String defaultTnsAdmin = targetOrabaseHome.equals("N/A") ?
                    "N/A" :
                    String.join(Constants.FILE_SEP, targetOrabaseHome, "network", "admin");
            return racTns.orElse(getDefaultTnsAdmin(defaultTnsAdmin, targetTnsAdminRegistry));
        }
        return targetTnsAdminDir;
    }

    /**
     * A registry value overrides the orabase default unless it is "N/A".
     */
    private static String getDefaultTnsAdmin(String defaultTnsAdmin, String registryValue) {
        return registryValue.equals("N/A") ? defaultTnsAdmin : registryValue;
    }

    /**
     * Creates the gear's default log location with its parents if missing. A failure is only
     * logged as a warning, and the path is returned anyway.
     */
    public static <GEAR extends CommonGear<?, ?, ?, ?>>
    String createOrabaseDefaultDir(GEAR gear, UpgLogger logger) {
        Path oracleBase = Paths.get(gear.getDefaultLogLocation());
        if (!Files.exists(oracleBase)) {
            try {
                Files.createDirectories(oracleBase);
            } catch (IOException e) {
                logger.warnBoth("MKDIRS_ERROR", oracleBase);
            }
        }
        return oracleBase.toString();
    }

    /**
     * Reads the raw "<prefix>.<name>" property, so a literal "N/A" counts as defined and defaults
     * are not applied. A non-String property value would fail the cast with ClassCastException.
     */
    public static Optional<String> isParameterDefined(
            FileParser parser,
            ConfigParameter parameter,
            String prefix) {
        String key = String.format("%s.%s", prefix, parameter.getName());
        String value = (String) parser.getProperties().get(key);
        return Optional.ofNullable(value);
    }
}
