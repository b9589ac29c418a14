/*
 * Rolls a cluster database's clusterware registration and server parameter file back to the source
 * home after an upgrade, then brings the source database up again through srvctl. action() reads
 * rollback markers from the job context to decide which restore steps apply. It then walks a fixed
 * sequence: password file, LD_LIBRARY_PATH environment, enable, shutdown, the switch of
 * executionEnv to SOURCE, start/stop/start, PDB startup, and unsetting the environment. The SPFILE
 * helpers share the ASM alias detection logic. Each step reports failures to racProgressHelper
 * before rethrowing.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.config.rac.StorageType;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3110;
import oracle.upgrade.autoupgrade.utils.errors.UPG3111;
import oracle.upgrade.autoupgrade.utils.errors.UPG3116;
import oracle.upgrade.autoupgrade.utils.errors.UPG5002;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.rac.SpFileUtils;

public class DowngradeRAC extends RACWork {
    /**
     * Kept so action() can build a StartupRACTarget with the same helper this instance was
     * constructed with.
     */
    private final DispatcherHelper dispatcherHelper;
    /**
     * Passed on unchanged to the StartupRACTarget created in action().
     */
    private ExecutionEnv.SelectDB selectDB;

    public DowngradeRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
    }

    @Override
    public void action() throws CommonException {
        try {
            logger.info(lang.entxt("START"));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC"));
            String targetSrvctl = targetBin + "srvctl";
            String sourceSrvctl = sourceBin + "srvctl";

            // The RAC_META_UPGRADE marker is present only if the clusterware metadata was moved to
            // the new home, so the srvctl downgrade is skipped when the upgrade never got that
            // far.
            Optional<String> upgradeSuccessFull = getJobContext(RollBackList.RAC_META_UPGRADE.name());
            if (upgradeSuccessFull.isPresent()) {
                logger.info(lang.entxt("REST_PHASE_DG_SRVCTL_M1", getJob().getJobId()));
                String cmd;
                // In RU mode the srvctl from the source bin directory performs the modify;
                // otherwise the target home's srvctl performs the downgrade, because the
                // registration currently belongs to it.
                if (upgradeConfig.isRunRu()) {
                    cmd = sourceSrvctl;
                } else {
                    cmd = targetSrvctl;
                }
                downGradeSrvctl(cmd);
            }

            // The RAC_CREATED_SPFILE_IN_TARGET marker signals that a target SPFILE was created, so
            // the source SPFILE is rebuilt from the saved PFILE and srvctl is pointed back at it.
            Optional<String> racSpfile = getJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name());
            if (racSpfile.isPresent()) {
                sourceSpFileCreation();
                updateSpFileOnSrvctlAfterRestore(sourceSrvctl);
            }
            // register the pwd file first
            StartupRACTarget startupRACTarget = new StartupRACTarget(dispatcherHelper, selectDB);
            // The password file is registered before any srvctl environment or enable call on the
            // source.
            startupRACTarget.registerPwdFile(sourceSrvctl);
            // setenv must precede enable and start so the database resources start with the source
            // home's library path; unSetEnvVarsRacDowngrade removes it again at the end.
            setEnvVarsRacDowngrade(sourceSrvctl);

            // get environment variables
            getEnvVarsRacDowngrade(sourceSrvctl);

            enableRACInSource(sourceSrvctl);

            shutdownSourceSQLDataBase();
            // executionEnv is set to SOURCE only after shutdownSourceSQLDataBase returns, so every
            // srvctl start and stop below runs with SOURCE selected.
            setExecutionEnvToSource();

            // The source database is started, stopped and started again through srvctl before its
            // PDBs are started.
            startRacSource(sourceSrvctl);
            stopRacSource(sourceSrvctl);
            startRacSource(sourceSrvctl);

            startPDBsSource(sourceSrvctl);

            unSetEnvVarsRacDowngrade(sourceSrvctl);
            logger.info(lang.entxt("STOP"));
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, e.getMessage());
            racProgressHelper.updateRACProgress(0, e.getMessage());
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }

    }

    /**
     * srvctl setenv -T LD_LIBRARY_PATH
     */
    protected void setEnvVarsRacDowngrade(String sourceSrvctl) throws CommonException {
        logger.info(lang.entxt("START"));
        // This case-insensitive pattern matches output lines containing "was already enabled", and
        // it is passed to processDowngrade together with the command.
        Pattern pattern = Pattern.compile(".*was\\s+already\\s+enabled.*", Pattern.CASE_INSENSITIVE);

        ExecutionEnv env = ExecutionEnv.getEmptyEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
        executeProcess.setLibsForSqlplus(upgradeConfig.getSourceHome(), Constants.OS_NAME, true);
        String libpath = "\"LD_LIBRARY_PATH=" + env.getLdLibraryPath().orElse(null) + "\"";
        List<String> commands = new ArrayList<>(Arrays.asList(sourceSrvctl, "setenv", "database", strDB,
                upgradeConfig.getDbName(),
                Utilities.getMajorVersion(upgradeConfig.getSourceVersion()) == 11 ? "-T" : "-env",
                libpath
        ));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("SETENV_RAC"));
            processDowngrade(commands, "", UPG3111::new, pattern);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3111.CAUSE"));
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * srvctl unsetenv -envs LD_LIBRARY_PATH
     */
    protected void unSetEnvVarsRacDowngrade(String sourceSrvctl) throws CommonException {
        logger.info(lang.entxt("START"));
        Pattern pattern = Pattern.compile(".*was\\s+already\\s+enabled.*", Pattern.CASE_INSENSITIVE);

        List<String> commands = new ArrayList<>(Arrays.asList(sourceSrvctl, "unsetenv", "database", strDB,
                upgradeConfig.getDbName(),
                Utilities.getMajorVersion(upgradeConfig.getSourceVersion()) == 11 ? "-t" : "-envs",
                "LD_LIBRARY_PATH"
        ));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("UNSETENV_RAC"));
            processDowngrade(commands, "", UPG3111::new, pattern, true);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3111.CAUSE"));
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * srvctl getenv
     */
    protected void getEnvVarsRacDowngrade(String sourceSrvctl) throws CommonException {
        logger.info(lang.entxt("START"));
        List<String> commands = new ArrayList<>(Arrays.asList(sourceSrvctl, "getenv", "database", strDB,
                upgradeConfig.getDbName()
        ));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC_SOURCE"));
            String getEnv = processDowngrade(commands, "", UPG3111::new, null);
            logger.info(getEnv);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3111.CAUSE"));
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Recreates the source SPFILE from the PFILE saved before the upgrade.
     */
    private void sourceSpFileCreation() throws CommonException {
        logger.info(lang.entxt("START"));


        String beforePFileLocation = PFileLocation.getBeforePFileLocation(upgradeConfig);

        logger.info(lang.entxt("SPFILE_CREATION", beforePFileLocation));
        racProgressHelper.updateRACProgress(1, lang.entxt("SPFILE_CREATION"));
        Instance myInstance = SpFileUtils.getCurrentInstance(upgradeConfig);
        boolean isASM = SpFileUtils.isASM(myInstance);
        if (SpFileUtils.allNodesShareFilesystemSPfile(upgradeConfig) && !isASM) {
            try {
                logger.info(lang.entxt("UOSP_M1"));
                if (upgradeConfig.getRACInfo().getStorageType() == StorageType.NFS) {
                    SpFileUtils.createSPfileForNFS(upgradeConfig, logger, beforePFileLocation);
                } else {
                    SpFileUtils.createSPfileOnce(upgradeConfig, logger, beforePFileLocation,
                            upgradeConfig.isPatchingInNormalMode());
                }
                return;
            } catch (SQLException sqle) {
                // SQL failures from SpFileUtils are wrapped as UPG5002 so callers see a
                // CommonException.
                throw new UPG5002(sqle);
            }
        } else {
            String spfile;
            // create spfile on the right directory
            // -- check where the spfile was
            if (isASM) {
                // Keeps only the disk group prefix, so "+DATA/DB/spfiledb.ora" becomes "+DATA" and
                // ASM chooses the file name; the stored SPFILE path must contain "/".
                spfile = myInstance.getSpfile().substring(0, myInstance.getSpfile().indexOf("/"));
            } else {
                // For the non-ASM case, Windows keeps the SPFILE under "/database" while other
                // platforms use "/dbs", both below the source Oracle base config.
                String platform = Constants.IS_WINDOWS ? "/database" : "/dbs";
                spfile = upgradeConfig.getSourceOracleBaseConfig() + platform;
            }
            createRegularFilesystemSPfile(spfile, beforePFileLocation, isASM);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Re-points the srvctl registration to the restored SPFILE with "modify ... -p"; an SPFILE
     * under ASM returns early and skips the modify entirely.
     */
    private void updateSpFileOnSrvctlAfterRestore(String command) throws CommonException {
        logger.info(lang.entxt("START"));


        String spfile = SpFileUtils.getSpFileFullPath(upgradeConfig, logger, true);
        boolean fileIsUnderAsm = SpFileUtils.fileIsUnderASM(spfile);
        logger.info("fileIsUnderAsm " + fileIsUnderAsm);
        if (fileIsUnderAsm) {
            logger.info(lang.entxt("RAC_C_M1", spfile));
            return;
        }
        List<String> commands = new ArrayList<>(Arrays.asList(command, "modify", "database", strDB,
                upgradeConfig.getDbName(), "-p", spfile
        ));

        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            processDowngrade(commands, "", UPG3116::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3106.CAUSE"));
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Runs CREATE SPFILE from the saved PFILE through a SQL session on the source. When the target
     * is ASM and the configured SPFILE is an alias, the alias is re-pointed at the newly created
     * file. SQL errors become UPG5002 carrying the UPG3107 cause text.
     */
    private void createRegularFilesystemSPfile(String spfile, String beforePFileLocation, boolean spfileOnASM) throws CommonException {
        try {
            ExecuteSql executeSql = ExecuteSql.execFromSource(logger, upgradeConfig);
            String createSpfileString = "CREATE SPFILE='" + spfile + "' FROM  PFILE='" + beforePFileLocation + "';\n";
            logger.info(lang.entxt("RAC_COMMAND", createSpfileString));
            executeSql.simpleQuery(createSpfileString);
            // rename alias
            if (spfileOnASM
                    && spfileIsAnAlias(upgradeConfig.getRACInfo().getSpfile())) {
                String spfileName = findSpfileNameOnASM(upgradeConfig.getRACInfo().getSpfile());
                renameASMAlias(spfileName, executeSql);
            }
        } catch (SQLException e) {
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3107.CAUSE"));
            UPG5002 upg5002 = new UPG5002(e);
            upg5002.setStatusErrorMsg(lang.entxt("UPG3107.CAUSE"));
            throw upg5002;
        }
    }

    /**
     * Change ASM alias name
     */
    private void renameASMAlias(String spfileName, ExecuteSql executeSql) throws SQLException {
        logger.info(lang.entxt("START"));

        racProgressHelper.updateRACProgress(1, lang.entxt("START"));

        logger.info(spfileName);
        String posixSep = "/";
        // Starts at index 1 to strip the leading "+", because ALTER DISKGROUP takes the bare group
        // name.
        String diskGroup = spfileName.substring(1, spfileName.indexOf("/"));
        String aliasNameWithinASM = String.join(posixSep, "+" + diskGroup, upgradeConfig.getDbName().toUpperCase(Locale.ENGLISH)
                , "spfile" + upgradeConfig.getDbName() + ".ora");
        String dropAlias = String.format("ALTER DISKGROUP %s DROP ALIAS '%s';", diskGroup, aliasNameWithinASM);
        String addAlias = String.format("ALTER DISKGROUP %s ADD ALIAS '%s' FOR '%s';", diskGroup,
                aliasNameWithinASM, spfileName);
        try {
            String dropOut = executeSql.simpleQuery(dropAlias);
            logger.info(dropOut);
            String addOut = executeSql.simpleQuery(addAlias);
            logger.info(addOut);
        } catch (SQLException t) {
            racProgressHelper.writeStatusError(t, t.getMessage());
            racProgressHelper.updateRACProgress(0, t.getMessage());
            this.logger.errorBoth(t.getMessage(), t);
            throw t;
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Determines whether the spfile is referenced through an ASM alias.
     *
     * @param spfile -- entire spfile name +ASM/spfiledb.spfile
     */
    private boolean spfileIsAnAlias(String spfile) throws CommonException {
        logger.info(lang.entxt("START"));

        logger.info(spfile);
        String fileSep;
        if (spfile.contains("/")) {
            fileSep = "/";
        } else {
            fileSep = Constants.FILE_SEP;
        }

        String directory = spfile.substring(0, spfile.indexOf(fileSep));
        String spfileDir = String.join(fileSep, directory, upgradeConfig.getDbName()).toUpperCase(Locale.ENGLISH);

        String output = null;
        try {
            output = asmCmdCommand(spfileDir);

            // The group in this pattern is non-capturing, so parseCommandOutput keeps whole lines.
            // Output from the SQL fallback also matches when it returns "spfile => <alias>", but
            // not when it returns NO_ALIAS.
            List<String> spfiles = parseCommandOutput(output, Pattern.compile("(?:PARAMETERFILE.*)?spfile.*\\s+=>\\s+\\+?.*spfile.*", Pattern.CASE_INSENSITIVE));
            logger.info(spfiles.toString());
            logger.info(lang.entxt("STOP"));
            return !spfiles.isEmpty();
        } catch (AutoUpgException e) {
            this.logger.errorBoth(e, "PROCESS_ERROR", output);
            throw e;
        }
    }

    /**
     * Runs "asmcmd -p ls -l" from the source home's bin directory. Only a failure whose message
     * contains ASMCMD-8102 falls back to a SQL query; any other failure is rethrown.
     */
    private String asmCmdCommand(String spfileDir) throws CommonException {
        String asmcmdExec = upgradeConfig.getSourceHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        List<String> commands = new ArrayList<>(Arrays.asList(asmcmdExec, "-p", "ls", "-l", spfileDir));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            return process(commands, "", UPG3111::new, null);
        } catch (AutoUpgException e) {
            this.logger.errorBoth(e, "PROCESS_ERROR", e.getMessage());

            if (e.getMessage().contains("ASMCMD-8102")) {
                try {
                    ExecuteSql executeSql = ExecuteSql.execFromSource(logger, upgradeConfig);
                    // Joins alias and file views to find SPFILE aliases whose name does not
                    // contain the file incarnation. The NO_ALIAS row from DUAL plus ROWNUM = 1
                    // makes the query return one row even when no alias exists.
                    String getAsmAlias = String.join(Constants.NEW_LINE, "SELECT *",
                            "FROM (",
                            "    SELECT 'spfile => ' || a.name",
                            "    FROM   SYS.V$ASM_ALIAS a",
                            "    JOIN   SYS.V$ASM_FILE f",
                            "          ON a.group_number = f.group_number",
                            "         AND a.file_number = f.file_number",
                            "    WHERE  f.type = 'SPFILE' AND INSTR(a.name, a.FILE_INCARNATION) = 0",
                            "    UNION ALL",
                            "    SELECT 'NO_ALIAS' FROM SYS.DUAL",
                            ")",
                            "WHERE ROWNUM = 1;");
                    logger.info(lang.entxt("RAC_COMMAND", getAsmAlias));
                    return executeSql.simpleQuery(getAsmAlias);
                } catch (SQLException ex) {
                    this.logger.errorBoth(e, "PROCESS_ERROR", e.getMessage());
                    throw new UPG5002(ex);
                }
            }
            throw e;
        }
    }

    /**
     * Lists "<DISKGROUP>/<DBNAME>/PARAMETERFILE" in upper case and returns that directory plus the
     * last captured "spfile.*" name. For example, "+DATA/ORCL/PARAMETERFILE/spfile.266.99". Unlike
     * renameASMAlias, the disk group here keeps its "+". If no line matches, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private String findSpfileNameOnASM(String spfile) throws CommonException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String posixSep = "/";
        String diskGroup = spfile.substring(0, spfile.indexOf("/"));
        String spfileDir = String.join(posixSep, diskGroup, upgradeConfig.getDbName(),
                "PARAMETERFILE").toUpperCase(Locale.ENGLISH);
        String output = null;
        try {
            output = asmCmdCommand(spfileDir);
            List<String> spfiles = parseCommandOutput(output, Pattern.compile("PARAMETERFILE.*(spfile\\..*)", Pattern.CASE_INSENSITIVE));

            logger.info(spfiles.toString());

            logger.info(lang.entxt("STOP"));
            return spfileDir + "/" + spfiles.get(spfiles.size() - 1);
        } catch (AutoUpgException e) {
            this.logger.errorBoth(e, "PROCESS_ERROR", output);
            throw e;
        }
    }

    /**
     * Reads the output line by line and collects, for each line where the pattern is found, the
     * trimmed first capture group if the pattern has one, or otherwise the whole line. An
     * IOException while reading is rethrown as IO102.
     */
    private List<String> parseCommandOutput(String output, Pattern pattern) throws CommonException {

        try (StringReader sr = new StringReader(output); BufferedReader br = new BufferedReader(sr)) {
            List<String> matches = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    if (m.groupCount() > 0) {
                        matches.add(m.group(1).trim());
                    } else {
                        matches.add(line);
                    }

                }
            }
            return matches;
        } catch (IOException e) {
            IO102 ex = new IO102(e);
            throw ex;
        }
    }

    /**
     * Uses RacActionsLists built for the given srvctl binary. RU mode runs modifyRac(), and other
     * modes run downgrade() with the source version.
     */
    private void downGradeSrvctl(String binaries) throws CommonException {
        RacActionsLists racList = new RacActionsLists(binaries, strDB, upgradeConfig.getDbName(), upgradeConfig.getSourceHome());

        final String sourceVersion2Dots;
        // Source versions 18 and later are passed through convert_version_to_n_dots with 0;
        // earlier versions are used exactly as configured.
        if (UpgradeUtilities.cmpVersions(upgradeConfig.getSourceVersion(), Version.V18.to0DotVal()) >= 0) {
            sourceVersion2Dots = UpgradeUtilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        } else {
            sourceVersion2Dots = upgradeConfig.getSourceVersion();
        }
        List<String> commands;
        if (upgradeConfig.isRunRu()) {
            commands = racList.modifyRac();
        } else {
            commands = racList.downgrade(sourceVersion2Dots);
        }
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC_CRS"));
            process(commands, "", UPG3110::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3110.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3110.CAUSE"));
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Enables RAC in source. srvctl enable
     */
    protected void enableRACInSource(String command) throws CommonException {
        logger.info(lang.entxt("START"));

        Pattern pattern = Pattern.compile(".*(?:is|was)\\s+already\\s+enabled.*", Pattern.CASE_INSENSITIVE);

        List<String> commands = new ArrayList<>(Arrays.asList(command, "enable", "database", strDB,
                upgradeConfig.getDbName()
        ));

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC_SOURCE"));
            processDowngrade(commands, "", UPG3111::new, pattern, true);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3111.CAUSE"));
            this.logger.errorBoth(e.getMessage(), e);
            throw e;
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Switches the execution environment to the source database.
     */
    private void setExecutionEnvToSource() {
        // Sets the inherited executionEnv field, which action() relies on before the srvctl start
        // and stop calls.
        executionEnv = ExecutionEnv.SelectDB.SOURCE;
    }
}
