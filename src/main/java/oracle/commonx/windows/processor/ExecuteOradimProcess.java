/*
 * Runs ps_script.ps1 with powershell.exe for one service action. The Oracle home and the database
 * side come from the selectDB value, and the credential file and SID come from the config. Per-run
 * output and error files are placed in the temp directory. The command runs through the inherited
 * process method, so a failed run raises COM142. The script must already exist, as
 * WindowsServiceManager.executeAction writes it beforehand.
 */
package oracle.commonx.windows.processor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.COM142;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

public final class ExecuteOradimProcess extends ExecuteWindowsProcessImpl {
    private final UpgLogger logger;
    private final String scriptFilePath;
    private final Language lang = Language.getInstance();
    private final ServiceActionEnum action;
    private final CommonConfig config;
    private final ExecutionEnv.SelectDB selectDB;

    public ExecuteOradimProcess(final ExecutionEnv.SelectDB selectDB,
            final UpgLogger logger,
            final CommonConfig config,
            final ServiceActionEnum actionEnum) {
        super(config, selectDB, logger);
        this.logger = logger;
        action = actionEnum;
        this.config = config;
        this.selectDB = selectDB;
        // Matches the path WindowsServiceManager writes the script to.
        scriptFilePath = config.getPath(Directory.TEMP_DIR).resolve("ps_script.ps1").toString();

    }

    /**
     * The enum constant name becomes the script's -Action argument, for example START gives
     * "-Action START".
     */
    @Override
    public String executeWindowsCmdProcess() throws COM142 {

        return executeOradimScript(action.name());
    }

    protected String executeOradimScript(final String action) throws COM142 {
        logger.info(lang.entxt("START"));

        String oh;
        // Any value other than TARGET selects the source home.
        if (selectDB == ExecutionEnv.SelectDB.TARGET) {
            oh = config.getTargetHome();
        } else {
            oh = config.getSourceHome();
        }

        final Path oradimScriptLogsPath = config.getPath(Directory.TEMP_DIR);

        // For example TARGET, STOP and SID orcl give "output_TARGET_STOP_orcl.txt", so each side,
        // action and SID gets its own file.
        final Path outputFilePath = oradimScriptLogsPath.resolve(String.format("%s%s_%s_%s%s",
                                                                               "output_",
                                                                               selectDB.name(),
                                                                               action,
                                                                               config.getSid(),
                                                                               ".txt"));

        final Path errorFilePath = oradimScriptLogsPath.resolve(String.format("%s%s_%s_%s%s",
                                                                              "error_",
                                                                              selectDB.name(),
                                                                              action,
                                                                              config.getSid(),
                                                                              ".txt"));

        final String winCredential = config.getWinCredential();
        final String oracleSid = config.getSid();

        // -ExecutionPolicy Bypass lets the script run for this one PowerShell process without
        // changing the machine's policy.
        final List<String> runCommand = new ArrayList<>(Arrays.asList("powershell.exe", "-ExecutionPolicy", "Bypass",
                                                                      "-File", scriptFilePath,

                                                                      "-Action", action,
                                                                      "-CredentialFilePath",
                                                                      Paths.get(winCredential).toString(),
                                                                      "-OracleHome", oh,
                                                                      "-OracleSid", config.getSid(),
                                                                      "-OutputFilePath", outputFilePath.toString(),
                                                                      "-ErrorFilePath", errorFilePath.toString()));

        // Returns the raw output of a successful run.
        final String result = process(runCommand);

        logger.info(lang.entxt("STOP"));
        return result;
    }
}
