/*
 * Works out which database SID, source Oracle home and target Oracle home an automatic
 * configuration should use. The SID-argument constructor reads the oratab entries (/etc/oratab, or
 * the Oracle registry keys on Windows) and the inventory home list once. validateEnvironment then
 * checks SID, source and target in that order, and each step relies on fields the previous one
 * set: validSID may rewrite SID, validSourceHome needs that SID, and the target search needs
 * sourceHome. Instance lookups reuse the cached oratab entries when present and reread them
 * otherwise, while the static helpers always reread. Problems are printed to the console rather
 * than thrown.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.windows.WinRegistry;

/**
 * Class to locate and validate the SID, source home and target home used for
 * automatic configuration
 * 
 */
public class AutoConfigFile extends AutoConfigUtils{

    /**
     * Name of the subdirectory appended to the configuration path to form autoupgLogDir.
     */
    public final static String AUTO_CONFIG = "autoConfig";
    private final static Language lang = Language.getInstance();
    /**
     * Static, so every instance shares one inventory list; each SID-argument constructor replaces
     * it, and a null value makes the target-home search read the inventory again.
     */
    private static List<String> oraInstLocText;
    /**
     * Working directory of the JVM, tried as a target home candidate.
     */
    private final String pathJarRunning;
    private final String autoupgLogDir;

    /**
     * Split oratab lines: index 0 is the SID, index 1 the home, and in Windows entries index 2 the
     * Oracle base.
     */
    private List<String[]> oraTabText;

    private String SID;
    private String targetHome;
    /**
     * Every inventory home newer than the source, ordered by ascending major version; set only by
     * extractPosixTargetEdition.
     */
    private String[] possibleTargetHome;
    private String sourceHome;

    /**
     * Constructor that validates the environment for the given SID
     * 
     * @param SID SID for check
     * @param pathConfig Path to Logs
     * 
     */
    public AutoConfigFile(String SID, String pathConfig) {
        this.SID = SID;
        this.pathJarRunning = Constants.USER_DIR;
        // For example, a pathConfig of /tmp/cfg gives /tmp/cfg/autoConfig on a posix host.
        this.autoupgLogDir = pathConfig + Constants.FILE_SEP + AUTO_CONFIG;
        this.oraTabText = getOratabText();
        this.oraInstLocText = getOrainstText();
        // Runs the full check immediately; its boolean result is not kept, so outcomes show only
        // through the printed messages and the getters.
        validateEnvironment();
    }

    /**
     * Default constructor
     * 
     */
    public AutoConfigFile() {
        // Leaves SID, the oratab cache and the homes null, so instance lookups reread oratab each
        // time and getSID falls back to the environment values.
        this.pathJarRunning = Constants.USER_DIR;
        this.autoupgLogDir = Constants.FILE_SEP + AUTO_CONFIG;
    }

    /**
     * Get the AutoUpgrade log path under the Oracle_BASE of a SID, or the
     * temporary directory
     * 
     * @param SID SID for check
     * 
     * @return Log path under Oracle Base for SID, or the temporary directory
     * 
     */
    protected static String getOracleBaseOrTemp(String SID) {
        Path tempPath = Paths.get(Constants.TMP_DIR);
        if (SID != null && !SID.isEmpty()) {
            String oracleHome = getHomeFromSIDInOraTab(SID);
            Path oracleBase = null;
            try {
                // Windows takes the base from the registry-derived oratab entry; elsewhere the
                // code runs <home>/bin/orabase and uses its first output line. Empty output makes
                // get(0) throw, which lands in the catch and falls back to the temporary
                // directory.
                oracleBase = Paths.get(Constants.IS_WINDOWS ? getWinBaseFromSIDInOraTab(SID) : getCMDResultLinesOracleHome(new String[] {oracleHome + "/bin/orabase"}, oracleHome).get(0));
            } catch (Exception e) {
                logTerminal(e, true);
            }
            // For example, a base of /u01/app/oracle gives
            // /u01/app/oracle/cfgtoollogs/autoupgrade.
            return (oracleBase != null ? oracleBase.resolve("cfgtoollogs").resolve("autoupgrade") : tempPath).toAbsolutePath().toString();
        } else {
            return tempPath.toAbsolutePath().toString();
        }
    }

    /**
     * Get a Oracle_Home (posix) from a SID
     * 
     * @param SID SID for check
     * 
     * @return Oracle Home for SID
     * 
     */
    protected static String getHomeFromSIDInOraTab(String SID) {
        // An empty SID falls back to Constants.ORACLE_SID_ENV; matching is exact and
        // case-sensitive, and the first oratab entry wins.
        if (SID == null || SID.isEmpty()) {
            SID = Constants.ORACLE_SID_ENV;
            if (SID == null || SID.isEmpty()) {
                return null;
            }
        }
        for (String[] oratabText : getOratabText()) {
            if (SID.equals(oratabText[0])) {
                return oratabText[1];
            }
        }
        return null;
    }

    /**
     * Get a Oracle_Base (Windows) from a SID
     * 
     * @param SID SID for check
     * 
     * @return Oracle Base Home for SID
     * 
     */
    protected static String getWinBaseFromSIDInOraTab(String SID) {
        if (SID == null || SID.isEmpty()) {
            SID = Constants.ORACLE_SID_ENV;
            if (SID == null || SID.isEmpty()) {
                return null;
            }
        }
        for (String[] oratabText : getOratabText()) {
            if (SID.equals(oratabText[0])) {
                // Returns the third field, which holds the Oracle base in entries built by
                // getOratabTextWin.
                return oratabText[2];
            }
        }
        return null;
    }

    /**
     * Validate if Oracle_Home is valid
     * 
     * @param oracleHome Oracle Home for check
     * 
     * @return If the Oracle Home is valid
     * 
     */
    protected static boolean isValidHome(String oracleHome) {
        // The home must also lie under a path registered in the inventory before its directories
        // are checked.
        if (oracleHome != null && !oracleHome.isEmpty() && isHomeInOraInst(oracleHome)) {
            // Check for necessary paths or Files inside RDBMS Home
            String[] pathsValidate = new String[] {oracleHome, oracleHome + Constants.FILE_SEP + "bin", oracleHome + Constants.FILE_SEP + "network" + Constants.FILE_SEP + "admin"};
            boolean bOK = true;
            Path path = null;
            for (String sPath : pathsValidate) {
                path = Paths.get(sPath);
                if (!Files.exists(path) && !Files.isDirectory(path) && !Files.isReadable(path)) {
                    bOK = false;
                    break;
                }
            }
            return bOK;
        }
        return false;
    }

    /**
     * Method for get durable /etc/oratab text
     * 
     * @return oratab text
     * 
     */
    protected static List<String[]> getOratabText() {
        List<String[]> tempOratabText = new ArrayList<>();

        if (Constants.IS_WINDOWS) {
            // Windows has no /etc/oratab, so the entries are built from the registry instead.
            return getOratabTextWin();
        }

        List<String> result = null;
        try {
            result = Utilities.readFileToAry("/etc/oratab");
        } catch (COM103 e) {
            logTerminal(e, true);
        }
        if (result != null) {
            for (String line : result) {
                // Comment lines and lines without ':' are dropped; e.g. "ORCL:/u01/app/19:N"
                // becomes [ORCL, /u01/app/19, N]. An unreadable file is logged and yields an empty
                // list.
                if (!line.startsWith("#") && line.contains(":")) {
                    tempOratabText.add(line.split(":"));
                }
            }
        }

        return tempOratabText;
    }

    /**
     * Method for get durable HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE text
     * 
     * @return oratab text
     * 
     */
    protected static List<String[]> getOratabTextWin() {
        List<String[]> tempOraTabText = new ArrayList<>();
        List<String> oracleHomeRegs = WinRegistry.readOracleHomeRegs();
        UpgLogger logger = Utilities.getNoLoggingLogger();
        for (String oracleHomeReg : oracleHomeRegs) {
            try {
                // Each registry home needs ORACLE_SID, ORACLE_HOME and ORACLE_BASE all non-empty;
                // any exception while reading one of them skips that home silently.
                String tempSID = WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, WinRegistry.WIN_KEYS.SOFTWARE_ORACLE.value + oracleHomeReg, "ORACLE_SID", logger).get().toString();
                String tempHome = WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, WinRegistry.WIN_KEYS.SOFTWARE_ORACLE.value + oracleHomeReg, "ORACLE_HOME", logger).get().toString();
                String tempBase = WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, WinRegistry.WIN_KEYS.SOFTWARE_ORACLE.value + oracleHomeReg, "ORACLE_BASE", logger).get().toString();
                if (!tempSID.isEmpty() && !tempHome.isEmpty() && !tempBase.isEmpty()) {
                    tempOraTabText.add(new String[] {tempSID, tempHome, tempBase});
                }
            } catch (Exception e) {
            }
        }
        return tempOraTabText;
    }

    /**
     * Method to see if a OH is in the Oracle inventory
     * 
     * @param oracleHome Oracle Home to check
     * 
     * @return If the OH is in the Oracle inventory
     *
     */
    public static boolean isHomeInOraInst(String oracleHome) {
        for (String path : getOrainstText()) {
            // This is a prefix match, so a path inside a registered home also counts, e.g.
            // /u01/app/19/dbs under /u01/app/19.
            if (oracleHome.startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    protected String getAutoupgLogDir() {
        return autoupgLogDir;
    }

    protected String getSID() {
        // Revalidates first, so the returned SID may differ from the one stored before the call,
        // for example after case normalisation or an environment fallback.
        validSID();
        return this.SID;
    }

    protected void setSID(String SID) {
        this.SID = SID;
    }

    protected String getTargetHome() {
        return this.targetHome;
    }

    protected void setTargetHome(String targetHome) {
        this.targetHome = targetHome;
    }

    protected String getSourceHome() {
        return sourceHome;
    }

    protected void setSourceHome(String sourceHome) {
        this.sourceHome = sourceHome;
    }

    /**
     * Validate Oracle AutoUpgrade execution environment by checking if SID
     * exists, the source home for the SID is valid and target home is valid
     * 
     * @return If Oracle AutoUpgrade execution environment is valid
     * 
     */
    protected boolean validateEnvironment() {
        // The checks short-circuit: the first failing one prints its message and the later ones
        // don't run, so sourceHome and targetHome may stay unset.
        if (!validSID()) {
            StdUtil.println(lang.txt("OP_AUTO_CONFIG_SID_INVALID", BootSettings.isAutoUpgrade() ? Utility.AUTOUPGRADE.getOfficialName() : Utility.AUTOPATCH.getOfficialName()));
        } else if (!validSourceHome()) {
            StdUtil.println(lang.txt("OP_AUTO_CONFIG_SOURCE_INVALID", BootSettings.isAutoUpgrade() ? Utility.AUTOUPGRADE.getOfficialName() : Utility.AUTOPATCH.getOfficialName()));
        } else if (!validTargetHome()) {
            StdUtil.println(lang.txt("OP_AUTO_CONFIG_TARGET_INVALID", BootSettings.isAutoUpgrade() ? Utility.AUTOUPGRADE.getOfficialName() : Utility.AUTOPATCH.getOfficialName()));
        } else {
            // More than one newer inventory home still counts as success; the lowest-version home
            // is used and a notice is printed.
            if (possibleTargetHome != null && possibleTargetHome.length > 1) {
                StdUtil.println(lang.txt("OP_AUTO_CONFIG_TARGET_MULTIPLE", BootSettings.isAutoUpgrade() ? Utility.AUTOUPGRADE.getOfficialName() : Utility.AUTOPATCH.getOfficialName()));
            }
            return true;
        }
        return false;
    }

    /**
     * Validate if SID is valid
     * 
     * @return If SID is valid
     * 
     */
    protected boolean validSID() {
        // Check for provided parameter
        if (SID != null && !SID.isEmpty() && isSIDInOraTab())
            return true;
        // SID is overwritten at each fallback step, so after a failed validation it holds the last
        // candidate tried, possibly null.
        SID = Constants.ORACLE_SID_ENV;
        if (SID != null && !SID.isEmpty() && isSIDInOraTab()) {
            return true;
        }
        // Fall back to the SID registered for ORACLE_HOME
        if (Constants.ORACLE_HOME_ENV != null && !Constants.ORACLE_HOME_ENV.isEmpty()) {
            // Looks up the SID whose oratab home equals the home environment value exactly, then
            // confirms that SID is in oratab.
            SID = getSIDFromHomeInOraTab(Constants.ORACLE_HOME_ENV);
            if (SID != null && !SID.isEmpty() && isSIDInOraTab()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate if Oracle_HOME is valid and set Oracle_Home
     * 
     * @return If the source Oracle_Home is valid
     * 
     */
    protected boolean validSourceHome() {
        // Requires validSID to have succeeded, since the lookup compares against SID.
        sourceHome = getHomeFromSIDInOraTab();
        if (isValidHome(sourceHome)) {
            return true;
        }
        // The environment home is accepted only if oratab pairs it with the current SID.
        sourceHome = Constants.ORACLE_HOME_ENV;
        if (isValidHome(sourceHome) && isHomeInOraTab(sourceHome)) {
            return true;
        }
        return false;
    }

    /**
     * Validate if OH belongs to SID
     * 
     * @param oracleHome OH to validate
     * 
     * @return If Oracle_Home belongs to SID
     * 
     */
    protected boolean isHomeInOraTab(String oracleHome) {
        // Both the home and the SID must match exactly within the same oratab entry.
        for (String[] oratabText : (oraTabText != null && !oraTabText.isEmpty()) ? oraTabText : getOratabText()) {
            if (oracleHome.equals(oratabText[1]) && SID.equals(oratabText[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to see if a certain SID is in the default OraTab
     * 
     * @return If SID is in the OraTab
     *
     */
    protected boolean isSIDInOraTab() {
        for (String[] oratabText : (oraTabText != null && !oraTabText.isEmpty()) ? oraTabText : getOratabText()) {
            if (SID.toUpperCase().equals(oratabText[0].toUpperCase())) {
                // Matching ignores case, and SID is replaced by the oratab spelling so that later
                // case-sensitive lookups such as getHomeFromSIDInOraTab still find it; e.g. orcl
                // becomes ORCL.
                SID = oratabText[0];// Prevent case difference
                return true;
            }
        }
        return false;
    }

    /**
     * Get the Oracle_Home for a SID
     * 
     * @return Oracle_Home for a SID
     *
     */
    private String getHomeFromSIDInOraTab() {
        for (String[] oratabText : (oraTabText != null && !oraTabText.isEmpty()) ? oraTabText : getOratabText()) {
            if (SID.equals(oratabText[0])) {
                return oratabText[1];
            }
        }
        return null;
    }

    /**
     * Get the SID for a Oracle_Home
     * 
     * @param oracleHome Oracle Home to validate
     * 
     * @return SID for a Oracle_Home
     * 
     */
    protected String getSIDFromHomeInOraTab(String oracleHome) {
        if (oracleHome != null && !oracleHome.isEmpty()) {
            for (String[] oratabText : (oraTabText != null && !oraTabText.isEmpty()) ? oraTabText : getOratabText()) {
                // Returns the SID of the first entry whose home equals the given path exactly.
                if (oratabText != null && oratabText.length > 0 && oracleHome.equals(oratabText[1])) {
                    return oratabText[0];
                }
            }
        }
        return null;
    }

    /**
     * Validate if Target Oracle_HOME is valid and set the home
     * 
     * @return If Target Oracle_HOME is valid
     * 
     */
    protected boolean validTargetHome() {
        // Check for provided parameter
        if (targetHome != null && !targetHome.isEmpty() && isValidHome(targetHome)) {
            return true;
        }
        // Check for Oracle Target Home env variable
        targetHome = Constants.ORACLE_TARGET_HOME_ENV;
        if (targetHome != null && isValidHome(targetHome)) {
            return true;
        }
        // Check for Tool location by JAR running location
        targetHome = this.pathJarRunning;
        if (targetHome != null && !targetHome.isEmpty()) {
            for (String path : (oraInstLocText == null) ? getOrainstText() : oraInstLocText) {
                if (targetHome.startsWith(path)) {
                    // Trims the working directory to a registered home that contains it; if
                    // several match, the last in inventory order wins, e.g. /u01/app/23/tools
                    // becomes /u01/app/23.
                    targetHome = path;
                }
            }
            if (isValidHome(targetHome)) {
                return true;
            }
        }
        // Check for installed Versions on the posix host
        targetHome = extractPosixTargetEdition();
        if (targetHome != null && !targetHome.isEmpty() && isValidHome(targetHome)) {
            return true;
        }
        return false;
    }

    /**
     * Parse the orainventory for higher versions and set one of these as target
     * home
     * 
     * @return Target Home directory with the lowest version higher than the
     *         source, or null if there is none
     * 
     */
    protected String extractPosixTargetEdition() {
        // A source home that doesn't exist yields null without scanning the inventory.
        if (Files.exists(Paths.get(sourceHome))) {
            TreeMap<Integer, String> orainstaVersion = new TreeMap<>();
            String targetHome;
            Integer sourceNumberVersion = getMainVersionHome(sourceHome);
            // Search for oracle homes with higher version on host
            for (String s_targetHome : (oraInstLocText == null) ? getOrainstText() : oraInstLocText) {
                try {
                    int targetNumberVersion = getMainVersionHome(s_targetHome);
                    if (targetNumberVersion > sourceNumberVersion) {
                        // Homes that share a major version overwrite each other, so the last such
                        // home in the inventory is kept.
                        orainstaVersion.put(targetNumberVersion, s_targetHome);
                    }
                } catch (Exception e) {
                    logTerminal(e, true);
                    e.printStackTrace();
                }
            }
            // If not found, exit
            if (orainstaVersion.isEmpty()) {
                return null;
            } else {
                // Keep all possible homes so callers can detect more than one
                this.possibleTargetHome = orainstaVersion.values().toArray(new String[orainstaVersion.size()]);
                // Take the home with the lowest version from the collection
                targetHome = orainstaVersion.firstEntry().getValue();
            }
            // For example, source 19 with inventory homes 19, 21 and 23 gives {21, 23}; the 21
            // home is returned and possibleTargetHome holds both.
            return targetHome;
        } else {
            return null;
        }
    }

    /**
     * Null until extractPosixTargetEdition finds at least one newer home.
     */
    public String[] getPossibleTargetHome() {
        return possibleTargetHome;
    }
}
