/*
 * Loads a Net configuration file once, at construction, and answers questions about its parameters
 * from memory. readParseSqlNet cuts the file text into one entry per parameter that starts a line.
 * It keeps each entry's raw text in paramList and its position in paramIdxMap, and the lookups
 * then run regular expressions over that stored text. getNewInstance picks the directory to read,
 * and getWalletLocationFromSqlNet combines the lookups to return the wallet DIRECTORY. If the file
 * does not exist, nothing is parsed and every lookup returns null or false.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;

public class SqlNetFile {
    private final Path sqlnetFilePath;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Keys are compared by upper-cased formal name, not identity, so a name parsed as
     * wallet_location and the WALLET_LOCATION constant reach the same entry; a name defined twice
     * keeps only the index of its last entry.
     */
    private final Map<SqlnetParam, Integer> paramIdxMap =
            new TreeMap<>(Comparator.comparing(param -> param.getFormalName().toUpperCase()));
    private final List<String> paramList = new ArrayList<>();

    public static final String DIRECTORY_PROPERTY = "DIRECTORY";

    /**
     * A read failure surfaces here as IllegalStateException.
     */
    public SqlNetFile(Path sqlnetFilePath, UpgLogger logger) {
        this.sqlnetFilePath = sqlnetFilePath;
        this.logger = logger;
        if (sqlnetFilePath != null && Files.exists(sqlnetFilePath)) {
            readParseSqlNet();
        }

        logger.info(paramIdxMap.toString());
        logger.info(paramList.toString());
    }

    public static SqlNetFile getNewInstance(ExecutionEnv env, UpgLogger logger) {
        String tnsDirectory = env.getTNSAdmin().orElse("N/A");
        final Path sqlNetFileLocation;
        // The TNS admin directory is used only when it is set and already holds the file;
        // otherwise the Oracle home default is used even if the file is absent there.
        if (!tnsDirectory.equals("N/A") && Files.exists(Paths.get(tnsDirectory, NetworkFile.SQLNET.val()))) {
            sqlNetFileLocation = Paths.get(tnsDirectory);
        } else {
            sqlNetFileLocation = Paths.get(env.getOracleHome(), "network", "admin");
        }

        final Language lang = Language.getInstance();
        logger.info(lang.entxt("WALLET_SQLNET_DIRECTORY", env.getOracleHome(), sqlNetFileLocation));

        return new SqlNetFile(sqlNetFileLocation.resolve(NetworkFile.SQLNET.val()), logger);
    }

    public String getPropertyValue(SqlnetParam parameter, String property) {
        logger.info(lang.entxt("SQLNET_SEARCH", sqlnetFilePath.toString(), parameter, property));
        var fullEntry = getDefinition(parameter);
        if (fullEntry == null) {
            logger.info(lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(), parameter, property, null));
            return null;
        }
        // Normalize string
        var entry = fullEntry.replaceAll(Constants.NEW_LINE, " ");
        // With a property, the value is the text after '(PROPERTY =' up to the first ')'; without
        // one, it is everything after 'NAME =' to the end of the entry.
        final Pattern p;
        if (property != null) {
            p = Pattern.compile("\\(\\s*" + property + "\\s*=(.+?)\\)",
                    Pattern.CASE_INSENSITIVE);
        } else {
            // Greedy and run after newlines became spaces, so comment lines that trail the entry
            // end up in the value.
            p = Pattern.compile(parameter.getFormalName() + "\\s*=(.+)", Pattern.CASE_INSENSITIVE);
        }
        Matcher m = p.matcher(entry);
        String value = null;
        if (m.find()) {
            // Quotes go before trimming: '(DIRECTORY = "/u01/wallet")' gives group 1 '
            // "/u01/wallet"' and returns /u01/wallet; no match returns null.
            value = m.group(1).replaceAll("\"", "").trim();
        }
        logger.info(lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(), parameter, property, value));
        return value;
    }

    public String getPropertyValueWithReplacement(ExecutionEnv env, SqlnetParam parameter, String property) {
        var val = getPropertyValue(parameter, property);
        if (val == null) {
            return null;
        }
        // '$' references are replaced on every platform; on Windows a second pass uses '%' as both
        // opening and closing marker.
        var valReplaceLinux = env.replaceWithEnv(val, '$', null);
        return Constants.IS_WINDOWS ? env.replaceWithEnv(valReplaceLinux, '%', '%') : valReplaceLinux;
    }

    public String getDefinition(SqlnetParam parameter) {
        var idx = paramIdxMap.get(parameter);
        if (idx != null) {
            return paramList.get(idx);
        }
        return null;
    }

    boolean getParameterBoolean(SqlnetParam parameter) {
        final String parameterValue = getPropertyValue(parameter, null);
        if (parameterValue == null) {
            return false;
        }
        // Only a leading true or false counts: 'TRUE # note' gives true, while 'yes' or a missing
        // parameter gives false.
        final Pattern booleanPattern = Pattern.compile("^\\s*(true|false)[^#]*", Pattern.CASE_INSENSITIVE);
        final Matcher booleanMatcher = booleanPattern.matcher(parameterValue.trim());
        return booleanMatcher.find() && Boolean.parseBoolean(booleanMatcher.group(1));
    }

    private void readParseSqlNet() {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("SQLNET_FILE_READ", sqlnetFilePath.toString()));
        final String sqlnetString;
        try {
            sqlnetString = String.join(Constants.NEW_LINE, Utilities.readFileToAry(sqlnetFilePath.toString()));
        } catch (IllegalArgumentException | COM103 e) {
            logger.info(lang.entxt("UNEXPECTED_ERR"), e);
            logger.warn(lang.entxt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString())
                    , lang.txt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()));
            throw new IllegalStateException(lang.txt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()));
        }

        // An entry starts where a line begins with letters, digits, '_' or '.', optional spaces
        // and '='; indented lines and lines starting with '#' or '(' stay inside the previous
        // entry.
        final Pattern p = Pattern.compile("^([A-Za-z0-9_.]+)\\s*=", Pattern.MULTILINE | Pattern.DOTALL);
        final Matcher m = p.matcher(sqlnetString);

        // Text before the first parameter line is stored under COMMENT; if the file opens with a
        // parameter, nothing is stored for it.
        SqlnetParam oldParameter = SqlnetParam.COMMENT;
        int oldStartPos = 0;

        while (m.find()) {
            if (m.start() > 0) {
                // Ends one character before the next match, dropping the newline between entries.
                paramList.add(sqlnetString.substring(oldStartPos, m.start() - 1));
                paramIdxMap.put(oldParameter, paramList.size() - 1);
            }
            final String paramName = m.group(1);
            oldParameter = paramName != null
                    ? SqlnetParam.parse(paramName).orElse(new SqlnetParam(paramName))
                    : null;
            oldStartPos = m.start();
        }

        // The last entry runs to the end of the text; with no parameter lines at all, the whole
        // file is stored under COMMENT.
        if (oldParameter != null) {
            paramList.add(sqlnetString.substring(oldStartPos));
            paramIdxMap.put(oldParameter, paramList.size() - 1);
        }

        logger.info(lang.entxt("END") + lang.entxt("SQLNET_FILE_READ", sqlnetFilePath.toString()));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String toString() {
        return sqlnetFilePath.toString();
    }

    public String getWalletLocationFromSqlNet() {
        SqlnetParam walletParameter = null;
        // ENCRYPTION_WALLET_LOCATION wins when both are defined; with neither, the result is null.
        if (getDefinition(SqlnetParam.ENCRYPTION_WALLET_LOCATION) != null) {
            walletParameter = SqlnetParam.ENCRYPTION_WALLET_LOCATION;
        } else if (getDefinition(SqlnetParam.WALLET_LOCATION) != null) {
            walletParameter = SqlnetParam.WALLET_LOCATION;
        }
        logger.info(lang.entxt("WALLET_PARAMETER", this.toString(), walletParameter));

        final String walletLocation;
        if (walletParameter != null) {
            walletLocation = getPropertyValue(walletParameter, DIRECTORY_PROPERTY);
        } else {
            walletLocation = null;
        }

        logger.info(lang.entxt("WALLET_SQLNET_LOCATION", this.toString(), walletLocation));

        return walletLocation;
    }
}
