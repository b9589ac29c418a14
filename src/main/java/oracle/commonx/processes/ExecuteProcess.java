package oracle.commonx.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM101;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.security.Security;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;

/**
 * ExecuteProcess
 * executes external commands (such as SqlPlus) and fetches the result from standard output
 */
public class ExecuteProcess {
    // language
    private static final Language lang = Language.getInstance();

    private final String iProcessControlId;
    private final ExecutionEnv env;
    private final UpgLogger logger;

    public static class ProcessResult {
        private String outputStr;
        private final int errorCode;
        private static final int SUCCESS = 0;
        @SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
        private ProcessResult(String outputStr, int errorCode) {
            this.outputStr = outputStr != null ? outputStr : "";
            this.errorCode = errorCode;
        }

        public String getRawOutput() {
            return outputStr;
        }

        public String getLoggedOutput() {
            return !hadNoOutput() ? outputStr : lang.entxt("EMPTY_RESULT");
        }

        public String getLoggedLocalOutput() {
            return !hadNoOutput() ? outputStr : lang.txt("EMPTY_RESULT");
        }


        public boolean hadNoOutput(){
            return this.outputStr.trim().isEmpty();
        }


        public int getErrorCode() {
            return errorCode;
        }

        public void trimNewLines(){
            this.outputStr = outputStr.replaceAll(Constants.NEW_LINE, "").trim();
        }

        public boolean wasSuccessful(){
            return getErrorCode() == SUCCESS;
        }

        public boolean hasOraError(){return outputStr != null && outputStr.contains("ORA-");}
    }

    private final List<Process> processList = Collections.synchronizedList(new ArrayList<Process>());

    // Common Strings used in logging
    private static final String EXECUTING_CMDS_MSG = lang.entxt("EXECUTING_CMDS") + " " + lang.entxt("COMMANDS");
    private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") + " " + lang.entxt("COMMAND");
    private static final String VALIDATE_CMD_MSG = lang.entxt("VALIDATING") + " " + lang.entxt("COMMAND");
    private static final String CALLING_REDIRECT_MSG = lang.entxt("PROCESSBUILDER") + lang.entxt("REDIRECTERRSTREAM");
    private static final String SETTING_ENVIRONMENT_MSG = lang.entxt("SETTING") + " " + lang.entxt("ORACLE_ENV");
    private static final String SQL_SENDING_MSG = lang.entxt("SENDING") + " " + SQL_COMMAND_MSG + ":" + " ";
    private static final String SENDING_COMMAND_MSG = lang.entxt("SENDING") + " " + lang.entxt("COMMANDS");

    public ExecuteProcess(ExecutionEnv env,UpgLogger logger) {
        this.logger = logger;
        this.env=env;
        String controlId = Utilities.genUUID().toUpperCase(Locale.ENGLISH);
        iProcessControlId = String.format("[%s] ", controlId);
    }

    /**
     * Uses an already existing process id (for example one made by the logger)
     * instead of creating a new uuid.
     * @param env contains the information for the execution
     * @param logger reference to the logger in use
     * @param processId substring identifier of the process
     */
    public ExecuteProcess(ExecutionEnv env, UpgLogger logger, String processId) {
        this.logger = logger;
        this.env = env;
        iProcessControlId = processId;
    }

    public Process startProcess(@SuppressWarnings("SameParameterValue") List<String> runCommand,boolean setLibPath) {

        String oracleHome = env.getOracleHome();
        String oracleBin = oracleHome + File.separator + "bin";
        String currPath = System.getenv("PATH");
        String newPath = oracleBin + File.pathSeparator + currPath;
        String command = runCommand.get(0);

        logger.info(iProcessControlId + lang.entxt("START"));
        logger.info(iProcessControlId + lang.entxt("BEGIN") + command);
        logger.info(iProcessControlId + lang.entxt("BEGIN") + VALIDATE_CMD_MSG);
        // File is got using the command. 
        File file = new File(command);
        // Windows support 
        if ( ! file.exists() && Constants.IS_WINDOWS){
            file = new File(command + ".exe");
            if ( ! file.exists()){
                file = new File(command + ".cmd");
            }
            if (! file.exists()){
                file = new File(command + ".bat"); 
            }
        } 
        if (!file.exists()) {
            String msgeng = iProcessControlId + lang.entxt("INVALID_COMMAND", command);
            String msgloc = iProcessControlId + lang.txt("INVALID_COMMAND", command);
            logger.warn(msgeng, msgloc);
            return null;
        }

        if (!file.canExecute()) {
            // cant execute the command. 
            logger.warn(iProcessControlId + lang.entxt("COMMAND_UNABLE_EXECUTE", command),
                    lang.txt("COMMAND_UNABLE_EXECUTE", command));
            return null;
        }

        logger.info(iProcessControlId + lang.entxt("END") + VALIDATE_CMD_MSG);

        File workDir = new File(env.getWorkDir());
        final Process process;
        logger.info(iProcessControlId + lang.entxt("BEGIN") + lang.entxt("PROCESSBUILDER"));
        ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);
        logger.info(iProcessControlId + lang.entxt("END") + lang.entxt("PROCESSBUILDER"));
        logger.info(iProcessControlId + lang.entxt("BEGIN") + CALLING_REDIRECT_MSG);
        processBuilder.redirectErrorStream(true);
        logger.info(iProcessControlId + lang.entxt("END") + CALLING_REDIRECT_MSG);

        logger.info(iProcessControlId + lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);
        //change environment variables if necessary
        Map<String, String> processEnv = processBuilder.environment();
        
        if(setLibPath){
            setLibsForSqlplus(oracleHome, Constants.OS_NAME, false);
        }
        
        logger.info(iProcessControlId + lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        env.addEnvToProcess(processEnv, logger);
        processEnv.put("PATH", newPath);
        
        // without library paths requested, drop any inherited ones
        if ( ! setLibPath){ 
            processEnv.remove("LD_LIBRARY_PATH");
            processEnv.remove("LD_LIBRARY_PATH_64");
            processEnv.remove("LIBPATH");
        }

        logger.info(iProcessControlId + lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            String msgeng = iProcessControlId + lang.entxt("IOEXCEPTION_ERROR") + lang.entxt("PROCESS_CREATION_FAILED_MSG") + e.getMessage();
            String msgloc = iProcessControlId + lang.txt("IOEXCEPTION_ERROR") + lang.txt("PROCESS_CREATION_FAILED_MSG");
            logger.error(msgeng, e, msgloc);
            return null;
        } finally {
            logger.info(iProcessControlId + lang.entxt("END") + lang.entxt("CREATE_PROCESS"));
            logger.info(iProcessControlId + lang.entxt("END") + command);
            logger.info(iProcessControlId + lang.entxt("STOP"));
        }
        return process;
    }

    private void login(OutputStream stdin)  throws CommonException,  IOException
    {
        KeyStore keyStore = KeyStore.getInstance();
        String username = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.PWD, env.getOracleSid());
        logger.debug(iProcessControlId + "Adding connection information");
        if (username == null) {
            // No keystore entry: connect with the credentials from Security, passed via stdin.
            Security security = Security.newInstance();
            stdin.write("connect ".getBytes());
            stdin.write(security.getUser());
            stdin.write("/".getBytes());
            stdin.write(security.getPass());
            stdin.write(" as sysdba".getBytes());
            stdin.write(Constants.NEW_LINE.getBytes());
        } else {
            try {
                String alias = KeyStoreUtils.getAlias(PasswordGroup.PWD, env.getOracleSid(), username);
                keyStore.usePassword(pw -> {
                    try {
                        logger.debug(iProcessControlId + "Adding connection information");
                        stdin.write("connect ".getBytes());
                        stdin.write(username.getBytes());
                        stdin.write("/".getBytes());
                        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pw));
                        stdin.write(Arrays.copyOf(byteBuffer.array(), byteBuffer.limit()));
                        stdin.write(" as sysdba".getBytes());
                        stdin.write(Constants.NEW_LINE.getBytes());
                        logger.debug(iProcessControlId + "Done adding connection information");
                    } catch (Exception e) {
                        throw new TDE100(e);
                    }
                }, alias);
            } catch (CommonException e) {
                logger.infoBoth(e, "USE_PASSWORD_ERROR", iProcessControlId, e.getMessage());
                throw e;
            }
        }
        logger.debug(iProcessControlId + "Done adding connection information");
    }

    /**
     * Initializes an SQLPlus process in "silent" Command line mode and writes the connection
     * username and password to its standard input.
     * @param uc config file that want to use to connect
     * @param conName container database the connection will be altered to
     * @return the corresponding sqlplus process
     * @throws IOException when the io stream is disturbed
     */
    public Process startSilentSqlProcessWithLogin(CommonConfig uc, String conName) throws IOException, CommonException {
        return startSqlProcessWithLogin(true, uc, conName);
    }
    /**
     * Initializes an SQLPlus process in "silent" Command line mode without logging in.
     * @return the corresponding sqlplus process
     * @throws IOException when the io stream is disturbed
     */
    public Process startSilentSqlProcessWithoutLogin() throws IOException {
        return startSqlPlusProcess(true);
    }
    public Process startNonSilentSqlProcessWithLogin(CommonConfig uc, String conName) throws IOException, CommonException {
        return startSqlProcessWithLogin(false, uc, conName);
    }

    /**
     * Starts an SQLPlus process and logs it in; a process whose login fails is destroyed.
     */
    private Process startSqlProcessWithLogin(boolean useSilentMode, CommonConfig uc, String conName)
            throws IOException, CommonException {
        Process sqlplusProcess = startSqlPlusProcess(useSilentMode);
        try {
            logIntoSqlplus(sqlplusProcess, uc, conName);
        } catch (Exception e) {
            sqlplusProcess.destroy();
            throw e;
        }
        return sqlplusProcess;
    }

    @SuppressWarnings("resource")
    private Process startSqlPlusProcess(boolean useSilentMode) throws IOException {
        final String oracleBin = env.getOracleHome() + File.separator + "bin";
        final String sqlPlus = oracleBin + File.separator + "sqlplus";
        final List<String> sqlplusCmd;

        if (useSilentMode) {
            sqlplusCmd = Arrays.asList(sqlPlus, "-silent", "/nolog");
        } else {
            sqlplusCmd = Arrays.asList(sqlPlus, "/nolog");
        }

        logger.info(iProcessControlId + lang.entxt("BEGIN") + sqlplusCmd);

        File workDir = new File(env.getWorkDir());
        ProcessBuilder processBuilder = new ProcessBuilder(sqlplusCmd).directory(workDir);

        processBuilder.redirectErrorStream(true);
        logger.info(iProcessControlId + lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);
        Map<String, String> processEnv = processBuilder.environment();

        // put the Oracle home bin directory first on the PATH
        String currPath = System.getenv("PATH");
        String newPath = oracleBin + File.pathSeparator + currPath;
        processEnv.put("PATH", newPath);
        logger.debug(iProcessControlId + "PATH="+newPath);

        setLibsForSqlplus(env.getOracleHome(), Constants.OS_NAME,false);

        env.addEnvToProcess(processEnv, logger);

        logger.info(iProcessControlId + lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        logger.info(iProcessControlId + lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));
        Process process;

        process = processBuilder.start();
        logger.info(iProcessControlId + lang.entxt("END") + lang.entxt("CREATE_PROCESS"));

        return process;
    }

    private void logIntoSqlplus(Process process, CommonConfig config, String conName)
            throws CommonException, IOException
    {
        OutputStream stdin = process.getOutputStream();
        login(stdin);
        if (!config.isCdb() || conName == null || conName.equals("CDB$ROOT") ||
                conName.equals(config.getSid()) && !config.getContainer(config.getSid()).isPresent()) {
            // do not switch container if it is: a non-CDB, is null, is CDB$ROOT, or the SID without a container
            logger.debug(iProcessControlId + "ALTER SESSION SET NLS_SORT=BINARY;\n");
            stdin.write("ALTER SESSION SET NLS_SORT=BINARY;\n".getBytes());
            return;
        }
        // select the correct container, first look in the config
        Optional<Container> tmpContainer = config.getContainer(conName);
        // it was not found in the config, but it could be in the initialConfig
        Optional<Container> container;
        if (!tmpContainer.isPresent() && env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE) {
            container = config.getInitialContainer(conName);
        } else {
            container = tmpContainer;
        }

        // verify if the container was initialized
        if (!container.isPresent()) {
            throw new COM101(conName);
        }

        logger.debug(iProcessControlId + "alter session set \"_oracle_script\"=true;\n");
        stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());

        String exitOnError = "WHENEVER SQLERROR EXIT;" + Constants.NEW_LINE;
        logger.debug(iProcessControlId + exitOnError); 
        stdin.write(exitOnError.getBytes());

        logger.debug(iProcessControlId + "ALTER SESSION SET NLS_SORT=BINARY;\n");
        stdin.write("ALTER SESSION SET NLS_SORT=BINARY;\n".getBytes());

        // alter the session to the selected DB
        String setContainer = "alter session set container=\"" + conName + "\";" + Constants.NEW_LINE;
        logger.debug(iProcessControlId + setContainer);
        stdin.write(setContainer.getBytes());

        String continueOnError = "WHENEVER SQLERROR CONTINUE;" + Constants.NEW_LINE;
        logger.debug(iProcessControlId + continueOnError); 
        stdin.write(continueOnError.getBytes());

        // turn _oracle_script off again, except for a proxy PDB on a release older than 19 or of unknown version
        String currentVersion = env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE ?
                config.getSourceVersion() : config.getTargetVersion();
        boolean setOracleScriptOff = !container.get().isProxyPdb() || !currentVersion.equals("N/A") &&
                Utilities.cmpVersions(currentVersion, Version.V19) >= 0;
        if (setOracleScriptOff) {
            logger.debug(iProcessControlId + "alter session set \"_oracle_script\"=false;\n");
            stdin.write("alter session set \"_oracle_script\"=false;\n".getBytes());
        }
    }

    public void setLibsForSqlplus(String oracleHome, String os_name, boolean isDowngradeRAC) {
        logger.info(iProcessControlId + lang.entxt("START"));
        if (!env.isLdLibraryPathSet()) {
            String ohLib = oracleHome + File.separator + "lib";
            if (os_name.contains("linux")) {
                String libpath = appendEnvOrDefault("LD_LIBRARY_PATH", ohLib);
                env.addToEnv(ExecutionEnv.EnvVar.LD_LIBRARY_PATH.name(), libpath);
            } else if (os_name.contains("sunos")) {
                String ldPath64Value = Utilities.getEnv("LD_LIBRARY_PATH_64");
                String libpathSunOS64 = ldPath64Value != null ? ohLib + File.pathSeparator + ldPath64Value : null;
                if (libpathSunOS64 != null) {
                    env.addToEnv(ExecutionEnv.EnvVar.LD_LIBRARY_PATH_64.name(), libpathSunOS64);
                }

                String libpathSunOS = !isDowngradeRAC ? appendEnvOrDefault("LD_LIBRARY_PATH", ohLib) : null;
                if (libpathSunOS != null) {
                    env.addToEnv(ExecutionEnv.EnvVar.LD_LIBRARY_PATH.name(), libpathSunOS);
                }
            } else if (os_name.contains("aix")) {
                String libpath = appendEnvOrDefault("LIBPATH", ohLib);
                env.addToEnv(ExecutionEnv.EnvVar.LIBPATH.name(), libpath);
            } else if (!isDowngradeRAC) {
                String libPth32 = ohLib + "32";
                File file32 = new File(libPth32);
                File file = new File(ohLib);
                String libpath;
                if (file32.exists()) {
                    String ldPathValue = Utilities.getEnv("LD_LIBRARY_PATH");
                    String libPath32AndEnv = !ldPathValue.isEmpty() ? libPth32 + File.pathSeparator + ldPathValue : libPth32;
                    boolean isHPUX = os_name.contains("hpux") || os_name.contains("hp-ux");
                    libpath = file.exists() && isHPUX ? ohLib + File.pathSeparator + libPath32AndEnv : libPath32AndEnv;
                } else {
                    libpath = ohLib;
                }
                env.addToEnv(ExecutionEnv.EnvVar.LD_LIBRARY_PATH.name(), libpath);
            }
        }
        logger.info(iProcessControlId + lang.entxt("STOP"));
    }

    private String appendEnvOrDefault(String key, String libpath) {
        String envValue = Utilities.getEnv(key);
        return envValue != null ? libpath + Constants.DIR_SEP + envValue : libpath;
    }

    /**
     * This method will run the <commands> given as string list, and return the output to the caller.
     * The output is read with the given fileName and line consumers.
     * @param process internal process handle
     * @param commands list of commands to be run
     * @param fileName output filename for the process output
     * @param lineConsumers code to process each line of streamed reading of the process's output
     * @return process output, the fileName when there is no process, or an empty string when interrupted
     */
    private String executeCmds(Process process, List<String> commands, String fileName,List<Consumer<String>> lineConsumers) {
        StringBuilder retResult = new StringBuilder();
        String cmd = commands.stream().findFirst().orElse("None");
        String processMsg = process != null ? process.toString() : "0";
        String startMsg = lang.entxt("PROCESS_EQ") + processMsg + " "
                + lang.entxt("COMMAND") + " " + cmd;

        logger.info(iProcessControlId + lang.entxt("START"));
        logger.info(iProcessControlId + lang.entxt("BEGIN") + startMsg);

        if (process == null) {
            String msgeng = lang.entxt("INVALID_PROCID");
            String msgloc = lang.txt("INVALID_PROCID");
            logger.info(msgeng, msgloc);
            logger.info(iProcessControlId + lang.entxt("END") + startMsg);
            logger.info(iProcessControlId + lang.entxt("STOP"));
            return fileName;
        }

        try {
            logger.info(iProcessControlId + lang.entxt("BEGIN") + SENDING_COMMAND_MSG);
            OutputStream outputStream = process.getOutputStream();

            // For readers unfamiliar with IO Streams: getOutputStream will write to the sqlplus command line whereas
            // getInputStream will read the output of sqlplus.
            // So here we create a stream to write the commands to sqlplus.
            PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);
            // This is the buffer that will hold all the output obtained from sqlplus.
            StringBuffer stdout = new StringBuffer();

            // Here we create a thread that reads asynchronously from the process output stream into the buffer.
            Thread stdoutThread = CoreReader.startAsynchronousReadThread(process.getInputStream(), stdout, fileName, logger,lineConsumers);

            for (String command : commands) {
                logger.info(iProcessControlId + lang.entxt("BEGIN") + SQL_SENDING_MSG + command);
                sqlplusPrintWriter.println(command);
                logger.info(iProcessControlId + lang.entxt("END") + SQL_SENDING_MSG + command);
            }

            sqlplusPrintWriter.close();
            logger.info(iProcessControlId + lang.entxt("END") + SENDING_COMMAND_MSG);

            logger.info(iProcessControlId + lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));
            // wait for the reader thread to consume all of the output
            stdoutThread.join();
            // Following statement is Required to return process exit value after all commands are done
            process.waitFor();
            logger.info(iProcessControlId + lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));
            logger.info(iProcessControlId + lang.entxt("END") + startMsg);
            retResult.append(stdout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            String msgeng = iProcessControlId + lang.entxt("INTERRUPTED_ERROR") + e.getMessage();
            String msgloc = iProcessControlId + lang.txt("INTERRUPTED_ERROR");
            logger.error(msgeng, e, msgloc);
        } finally {
            logger.info(iProcessControlId + lang.entxt("STOP"));
        }
        return retResult.toString();
    }

    public ProcessResult doCmds(List<String> runCommand, boolean setLibPath) {
        return doCmds(runCommand, Collections.emptyList(), null,
                false, Collections.emptyList(), null, setLibPath);
    }

    /**
     * Top level method. It will run the <commands> given as string list, and return the output to the caller.
     * @param runCommand external binary command to run
     * @param commands list of commands to be run
     * @param fileName output filename for the process output
     * @return process result
     */
    public ProcessResult doCmds(List<String> runCommand,  List<String> commands, String fileName) {
        return doCmds(runCommand, commands, fileName, Collections.emptyList());
    }

    public ProcessResult doCmds(List<String> runCommand, List<String> commands, String fileName,List<Consumer<String>> lineConsumers) {
        return doCmds(runCommand, commands, fileName, false, lineConsumers);
    }

    public ProcessResult doCmds(List<String> runCommand, List<String> commands,
                                String fileName, boolean suppressWarningOnError) {
        return doCmds(runCommand, commands, fileName, suppressWarningOnError, Collections.emptyList());
    }

    public ProcessResult doCmds(List<String> runCommand,List<String> commands,
                                String fileName, boolean suppressWarningOnError,
                                List<Consumer<String>> lineConsumers) {
        return doCmds(runCommand, commands, fileName, suppressWarningOnError, lineConsumers, null);
    }

    /**
     * Similar to doCmds but the password will be taken from the keystore and passed
     * via stdin
     * @param runCommand external binary command to run
     * @param cmdList list of commands to be run
     * @param fileName output filename for the process output
     * @param suppressWarningOnError log a failed result as info instead of a warning
     * @param lineConsumers code to process each line of streamed reading of the process's output
     * @param keystoreAlias keystore alias of the password to pass, or null for none
     * @return process result
     */
    public ProcessResult doCmds(List<String> runCommand, List<String> cmdList,
                                String fileName, boolean suppressWarningOnError,
                                List<Consumer<String>> lineConsumers, String keystoreAlias) {
        return doCmds(runCommand, cmdList, fileName, suppressWarningOnError, lineConsumers, keystoreAlias, true);
    }

    public ProcessResult doCmds(List<String> runCommand, List<String> cmdList,
                                String fileName, boolean suppressWarningOnError,
                                List<Consumer<String>> lineConsumers, String keystoreAlias, boolean setLibPath) {

        List<String> commands = cmdList == null ? Collections.emptyList() : cmdList;
        String fileNam = fileName != null ? fileName : "None";
        String cmd = commands.stream().findFirst().orElse("None");
        String runCmd = runCommand.toString();
        String EQUAL_MSG = "=";
        String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + env.getOracleHome() + " "
                + lang.entxt("ORACLE_SID") + EQUAL_MSG + env.getOracleSid() + " "
                + lang.entxt("RUN_COMMAND") + " " + EQUAL_MSG + runCmd + " "
                + lang.entxt("COMMAND") + EQUAL_MSG + cmd + " "
                + lang.entxt("FILENAME") + EQUAL_MSG + fileNam;

        logger.info(iProcessControlId + lang.entxt("START"));
        logger.info(iProcessControlId + lang.entxt("BEGIN") + startMsg);

        List<String> runOsCommand = new ArrayList<>();
        // Windows support
        if (Constants.IS_WINDOWS) {
           runOsCommand.add(Constants.WINDOWS_CMD_PTH);
           runOsCommand.add("/C");
        }
        runOsCommand.addAll(runCommand);
        final Process process;
        logger.info(iProcessControlId + lang.entxt("BEGIN") + lang.entxt("START_PROCESS"));
        process = startProcess(runOsCommand, setLibPath);
        if (process == null) {
            String msgeng = iProcessControlId + lang.entxt("INVALID_PROCID");
            String msgloc = iProcessControlId + lang.txt("INVALID_PROCID");
            logger.info(msgeng, msgloc);
            ProcessResult pResult = newFailedProcessResult(runCommand.get(0));
            logger.warn(iProcessControlId + lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
            return pResult;
        }
        // Save process so destroyAllProcesses can terminate it
        this.processList.add(process);

        String processMsg = process.toString();
        logger.info(iProcessControlId + lang.entxt("END") + lang.entxt("START_PROCESS") + " " + processMsg);

        // If requested, add password to new process
        if (keystoreAlias != null) {
            try {
                KeyStore keyStore = KeyStore.getInstance();
                keyStore.usePassword(pw -> {
                    try {
                        OutputStream stdin = process.getOutputStream();
                        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pw));
                        stdin.write(Arrays.copyOf(byteBuffer.array(), byteBuffer.limit()));
                        stdin.write(Constants.NEW_LINE.getBytes());
                        stdin.flush();
                        if (!commands.isEmpty()) {
                            // If we are running commands via the process then wait a moment before continuing to let sqlplus process the login
                            Thread.sleep(3000);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new TDE100(e);
                    } catch (Exception e) {
                        throw new TDE100(e);
                    }
                }, keystoreAlias);
            } catch (CommonException e) {
                logger.infoBoth(e, "USE_PASSWORD_ERROR", iProcessControlId, e.getMessage());
                destroyProcess(process);
                this.processList.remove(process);
                ProcessResult pResult = newFailedProcessResult(runCommand.get(0));
                logger.warn(iProcessControlId + lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
                return pResult;
            }
        }

        logger.info(iProcessControlId + lang.entxt("BEGIN") + EXECUTING_CMDS_MSG);
        String retBuffer = executeCmds(process, commands, fileName, lineConsumers);
        logger.info(iProcessControlId + lang.entxt("END") + EXECUTING_CMDS_MSG);
        logger.info(iProcessControlId + lang.entxt("END") + startMsg);

        ProcessResult pResult = process.isAlive() ? newFailedProcessResult(runCommand.get(0))
                : newProcessResult(retBuffer, process.exitValue());

        if (pResult.wasSuccessful()) {
            logger.info(iProcessControlId + lang.entxt("PROCESS_OK", pResult.getLoggedOutput()));
        } else if (suppressWarningOnError) {
            logger.info(iProcessControlId + lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
        } else {
            logger.warn(iProcessControlId + lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
        }

        destroyProcess(process);
        synchronized (this) {
            this.processList.remove(process);
        }
        logger.info(iProcessControlId + lang.entxt("STOP"));
        return pResult;
    }

    /**
     * This method will destroy the <process> given .
     * @param process a java process
     */
    private void destroyProcess(Process process) {
        logger.info(iProcessControlId + lang.entxt("START"));
        if (process != null) {
            logger.info(iProcessControlId + lang.entxt("BEGIN") + lang.entxt("EXIT_PROC"));
            process.destroy();
            logger.info(iProcessControlId + lang.entxt("END") + lang.entxt("EXIT_PROC"));
        }
        logger.info(iProcessControlId + lang.entxt("STOP"));
    }

    /**
     * Terminate all processes started using this process execute object
     */
    public synchronized void destroyAllProcesses(){
        synchronized (processList) {
            Iterator<Process> processIterator = processList.iterator();
            while (processIterator.hasNext()) {
                destroyProcess(processIterator.next());
                processIterator.remove();
            }
        }
    }

    /**
     * Create a process result object with an output string and an exit code
     * @param outputStr output string from a process call
     * @param errorCode the error or success exit value from the process
     * @return a process result object
     */
    public static ProcessResult newProcessResult(String outputStr, int errorCode) {
        return new ProcessResult(outputStr, errorCode);
    }

    /**
     * Process result object indicating that a process failed to run
     * @param processName the name of the process
     * @return a process result object easily identifiable as a failed process execution
     */
    public static ProcessResult newFailedProcessResult(String processName) {
        return new ProcessResult(lang.entxt("PROCESS_NO_EXECUTION", processName), -1);
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    public void updateWorkingDirectory(String dir) {
        env.setWorkDir(dir);
    }

    @Override
    public String toString() {
        return "ExecuteProcess{" +
                "OS_NAME='" + Constants.OS_NAME + '\'' +
                ", NEW_LINE='" + Constants.NEW_LINE + '\'' +
                ", env=" + env +
                ", logger=" + logger +
                ", processList=" + processList +
                '}';
    }
}
