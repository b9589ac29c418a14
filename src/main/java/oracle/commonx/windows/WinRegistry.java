/*
 * Reads and writes Windows registry values by building `reg query` and `reg add` command lines
 * from WIN_KEYS fragments, running them through ExecuteProcess and scanning the text that reg
 * prints. readOracleHomeRegs lists the subkeys of HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE with a direct
 * Runtime.exec call. It then keeps each subkey for which readStringValue finds an ORACLE_SID
 * value. Every method is static and builds its command afresh, so no state is shared between
 * calls.
 */
package oracle.commonx.windows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public class WinRegistry {
    private static final Language lang = Language.getInstance();
    private static final String ORACLE_SID_KEY = "ORACLE_SID";

    /**
     * Mixes hive prefixes, a key path, value type names and command words; the hive prefixes end
     * in a backslash so a key path can be appended directly.
     */
    public enum WIN_KEYS {
        CURRENT_USER("HKEY_CURRENT_USER\\"),
        LOCAL_MACHINE("HKEY_LOCAL_MACHINE\\"),
        SOFTWARE_ORACLE("SOFTWARE\\ORACLE"),
        REG_SZ("REG_SZ"),
        REG_DWORD("REG_DWORD"),
        REG_QUERY("reg query"),
        REG_ADD("reg add"),
        QUERY("query"),
        REG("reg");

        public final String value;

        private WIN_KEYS(String value) {
            this.value = value;
        }
    }

    /**
     * Returns the trimmed data of valueName under hkey plus keyPath, or empty when the command
     * fails or no output line names that value; keyPath must not start with a backslash because
     * the hive prefix already ends in one.
     */
    public static Optional<String> readStringValue(WIN_KEYS hkey, String keyPath, String valueName,
            UpgLogger logger) {

        List<String> runCommand = new ArrayList<>();

        runCommand.add(WIN_KEYS.REG_QUERY.value);
        runCommand.add(hkey.value + keyPath);
        runCommand.add("/v");
        runCommand.add(valueName);
        // On a 64-bit OS under a 32-bit JVM, /reg:64 makes reg read the 64-bit registry view.
        if (Constants.OS_ARCH.contains("64") && Constants.JAVA_VM_ARCH.contains("32")) {
            runCommand.add("/reg:64");
        }
        /* Reading on 64bit is done diffirent on 32bit JVM as on 64bit JVM*/

        logger.info(lang.entxt("BEGIN") + runCommand);
        ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
        ExecuteProcess.ProcessResult processResult = process.doCmds(runCommand, /* theSelectedDB */ null, /* sqlScript */ null,
                /* exceptionIsNull */ true);

        if (processResult.wasSuccessful()) {
            String[] result = processResult.getRawOutput().split(Constants.NEW_LINE);
            for (String line : result) {
                if (line.contains(WIN_KEYS.REG_SZ.value) || line.contains(WIN_KEYS.REG_DWORD.value)) {
                    // The type names act as a regex alternation, so "    ORACLE_SID    REG_SZ
                    // orcl" splits into "    ORACLE_SID    " and "    orcl", giving "orcl"; DWORD
                    // data comes back as the text reg prints, not as a number.
                    String[] sa = line.split(WIN_KEYS.REG_SZ.value + "|" + WIN_KEYS.REG_DWORD.value);
                    // The name comparison is exact and case-sensitive, so a line for a different
                    // value of the same type is skipped.
                    if (sa[0].trim().equals(valueName)) {
                        return Optional.ofNullable(sa[1].trim());
                    }
                }
            }
        } else {
            // A missing TNS_ADMIN is expected, so only other unreadable values are logged.
            if (!valueName.equals(ExecutionEnv.EnvVar.TNS_ADMIN.name())) { //TNS_ADMIN does NOT have to be present
                logger.info(lang.entxt("WINREG_UNABLE_TO_READ", "HKEY=" + hkey.value + keyPath + " - " + valueName));
            }
        }
        // Reached only when nothing matched, because a match returns inside the loop.
        logger.info(lang.entxt("END"));
        return Optional.empty();
    }

    /**
     * Adds or overwrites a value; /f suppresses reg's overwrite prompt, and the outcome is only
     * logged, never returned to the caller.
     */
    public static void writeRegistryValue(WIN_KEYS hkey, String keyPath, String regName, String regValue,
            WIN_KEYS regType, UpgLogger logger) {
        List<String> runCommand = new ArrayList<>();
        runCommand.add(WIN_KEYS.REG_ADD.value);
        runCommand.add(hkey.value + keyPath);
        runCommand.add("/v");
        runCommand.add(regName);
        runCommand.add("/t");
        runCommand.add(regType.value);
        runCommand.add("/d");
        runCommand.add(regValue);
        runCommand.add("/f");
        if (Constants.OS_ARCH.contains("64") && Constants.JAVA_VM_ARCH.contains("32")) {
            runCommand.add("/reg:64");
        }
        /* Reading on 64bit is done diffirent on 32bit JVM as on 64bit JVM*/

        logger.info(lang.entxt("BEGIN") + runCommand);
        ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
        ExecuteProcess.ProcessResult processResult = process.doCmds(runCommand, /* theSelectedDB */ null, /* sqlScript */ null,
                /* exceptionIsNull */ true);
        logger.info(lang.entxt("END") + processResult.getLoggedOutput());
    }

    /**
     * Returns the subkeys of HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE that have an ORACLE_SID value.
     */
    public static List<String> readOracleHomeRegs() {
        final UpgLogger logger = Utilities.getNoLoggingLogger();
        List<String> result = new ArrayList<>();
        // reg query prints each subkey as a full path starting with the queried key.
        final String[] runCommand = {WIN_KEYS.REG.value, WIN_KEYS.QUERY.value,
                WIN_KEYS.LOCAL_MACHINE.value + WIN_KEYS.SOFTWARE_ORACLE.value};
        logger.info(lang.entxt("BEGIN") + Arrays.toString(runCommand));

        try {
            Process process = Runtime.getRuntime().exec(runCommand);

            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = stdInput.readLine()) != null) {
                    // Blank lines and value lines lack the prefix and are skipped; the queried
                    // key's own line reduces to an empty string, so the parent key itself is
                    // checked too.
                    if (line.contains(WIN_KEYS.LOCAL_MACHINE.value + WIN_KEYS.SOFTWARE_ORACLE.value)) {

                        // For example "HKEY_LOCAL_MACHINE\SOFTWARE\ORACLE\KEY_X" becomes "\KEY_X",
                        // which keeps its leading backslash in the result list.
                        line = line.replace(WIN_KEYS.LOCAL_MACHINE.value + WIN_KEYS.SOFTWARE_ORACLE.value, "");

                        // Each candidate costs one more reg process, run with the same logger.
                        if (WinRegistry.readStringValue(
                                WIN_KEYS.LOCAL_MACHINE,
                                WIN_KEYS.SOFTWARE_ORACLE.value + line,
                                "ORACLE_SID",
                                logger)
                                      .isPresent()) {
                            result.add(line);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
        return result;
    }

}
