/*
 * Prepares and runs the OPatch and datapatch (sqlpatch) steps around an upgrade, writing their
 * outputs into the dbupgrade directory. The names of those outputs use the prefix from
 * DatapatchRu. generateInventoryXml runs opatch lsinventory to an XML file, but only for Oracle
 * homes at 19.13 or later. addCommonElementsToList then passes that file to datapatch through
 * -local_inventory, so the inventory should be generated before datapatch commands are built.
 * generatePreReqFiles runs datapatch -prereq against CDB$ROOT to write summary and progress JSON
 * files. readInvocationLog reads the summary to find the invocation log and counts its apply
 * entries. generateCatctlPfile writes a pfile from memory through SQL. Each generator returns
 * early when its output file already exists.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <p>
 * DatapatchUtils builds and runs the OPatch and datapatch commands
 * and generates the files needed for Datapatch cases.
 * </p>
 */
public final class DatapatchUtils {

    /**
     * Message catalog used for every log line; keys such as START and STOP bracket each method.
     */
    private final Language lang = Language.getInstance();
    private final String upgDir;
    
    /**
     * Paths are fixed at construction. For example, the inventory is upgDir/<prefix>inventory.xml
     * and the prereq summary is upgDir/<prefix>preqdatapatchsummary.json.
     */
    private final String oPatchInvFile;
    private final String jsonSummaryPreqFile;
    private final String jsonProgressPreqFile;
    private final String catctlAbortFile;
    /**
     * Command lists are fields that the create*List methods append to and the generate methods
     * then execute.
     */
    private final List<String> oPatchCommand = new ArrayList<>();
    private final List<String> dpPreqCommand = new ArrayList<>();
    private final File inventoryFile;
    private final File abortFile;
    private final File jsonSumPreqFile;
    
    private final String containerName;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ExecuteProcess executeProcess;
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final DbUpgUtils dbUpgUtils;
    private final DatapatchRu datapatchRu;
    private final String prefix;

    /**
     * Constructor.
     *
     * @param containerName Container name.
     * @param upgCfg UpgradeConfig object
     * @param logger UPGLogger
     * @param executeProcess ExecuteProcess
     * @param executeSql ExecuteSql
     * @param checkForErrors CheckForErrors object
     * @param dbUpgUtils DbUpgUtils object.
     * @param datapatchRu Datapatch RU.
     */
    public DatapatchUtils(String containerName, UpgradeConfig upgCfg, 
            UpgLogger logger, ExecuteProcess executeProcess,
            ExecuteSql executeSql, CheckForErrors checkForErrors,
            DbUpgUtils dbUpgUtils, DatapatchRu datapatchRu) {

        this.containerName = containerName;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.executeProcess = executeProcess;
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
        this.dbUpgUtils = dbUpgUtils;
        this.upgDir = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        
        this.datapatchRu = datapatchRu;
        this.prefix = this.datapatchRu.getPrefix();
        this.oPatchInvFile = upgDir+Constants.FILE_SEP+this.prefix+"inventory.xml";
        this.catctlAbortFile = upgDir+Constants.FILE_SEP+"catctl_abort.txt";
        this.jsonSummaryPreqFile = upgDir+Constants.FILE_SEP+this.prefix+"preq" +
            "datapatchsummary"+".json";
        this.jsonProgressPreqFile = upgDir+Constants.FILE_SEP+this.prefix+"preq" +
            "datapatchprogress"+".json";          
        this.inventoryFile = new File(this.oPatchInvFile);
        this.abortFile = new File(this.catctlAbortFile);
        this.jsonSumPreqFile = new File(this.jsonSummaryPreqFile);
    }     

    /**
     * Counts lines whose trimmed text starts with '?/ in the invocation log; for example, three
     * such lines return 3. A file with none returns 0. A missing file or a read error returns
     * defaultMaxCount instead.
     */
    private long getNumOfApplyFiles(String invocationFile, long defaultMaxCount) {
        
        long retCount = 0;

        logger.info(lang.entxt("START"));
        File file = new File(invocationFile);

        if (!file.exists()) {
            logger.info(lang.entxt("PATCH_APPLY_COUNT_FAILED", containerName,
                    Long.toString(defaultMaxCount), lang.entxt("FILENAME_NOT_FOUND") + " " + invocationFile));
            logger.info(lang.entxt("STOP"));
            return defaultMaxCount;
        }

        logger.info(lang.entxt("OPENING_FILE", invocationFile));
        try (FileReader fileReader = new FileReader(invocationFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)){

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.trim().startsWith("'?/")) {
                    retCount ++;
                }
            }
        } catch (IOException e) {
            retCount = defaultMaxCount;
            logger.warn(lang.entxt("PATCH_APPLY_COUNT_FAILED", containerName,
                Long.toString(defaultMaxCount), lang.entxt("ERROR_READING_FILE",
                    invocationFile, e.getMessage())));

        }

        logger.info(lang.entxt("PATCH_APPLY_COUNT", containerName, Long.toString(retCount)));
        logger.info(lang.entxt("STOP"));
        return retCount;
    }
    
    /**
     * Resolves opatch (opatch.bat on Windows) under the DatapatchRu Oracle home. It adds nothing
     * if the inventory XML already exists. Otherwise the command becomes: opatch lsinventory
     * -retry 3 -xml <inventory file>.
     */
    private void createOpatchList(List<String> opCommand) {
        String oPatchNixCmd = Paths.get(datapatchRu.getOraHome(),"OPatch","opatch").toString();
        String oPatchWinCmd = oPatchNixCmd+".bat";
        String oPatchCmd = Constants.IS_WINDOWS ? oPatchWinCmd : oPatchNixCmd;
      
        logger.info(lang.entxt("START"));
        
        if (this.inventoryFile.exists()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        
        opCommand.add(oPatchCmd);
        opCommand.add("lsinventory");
        opCommand.add("-retry");
        opCommand.add("3");
        opCommand.add("-xml");
        opCommand.add(this.oPatchInvFile);

        logger.info(lang.entxt("STOP"));
    }
    
    /**
     * Builds the prereq datapatch command only when no prereq summary exists yet. It targets
     * CDB$ROOT without a user and ends with -prereq -app -skip_bootstrap.
     */
    private void createPreReqList(List<String> preReqCommand) {
        if (this.jsonSumPreqFile.exists()){
            logger.info(lang.entxt("STOP"));
            return;
        }
        
        logger.info(lang.entxt("START"));
        
        addCommonElementsToList(preReqCommand, "CDB$ROOT", null);
        
        addSummaryProgressFiles(preReqCommand, this.jsonSummaryPreqFile, this.jsonProgressPreqFile);
        
        preReqCommand.add("-prereq");
        preReqCommand.add("-app");
        
        preReqCommand.add("-skip_bootstrap");
        logger.info(lang.entxt("STOP"));
          
    }   

    /**
     * Add parameters that are common for datapatch execution.
     *
     * @param dpCommand Datapatch command.
     * @param containerName Container name.
     * @param username User name.
     */
    public void addCommonElementsToList(List<String> dpCommand, String containerName, String username) {
        
        // Datapatch is sqlpatch/sqlpatch under the DatapatchRu Oracle home, with .bat appended on
        // Windows.
        String datapatchNixCmd = datapatchRu.getOraHome()+Constants.FILE_SEP+
            "sqlpatch"+Constants.FILE_SEP+"sqlpatch";
        String datapatchWinCmd = datapatchNixCmd + ".bat";
        String datapatchCmd = Constants.IS_WINDOWS ? datapatchWinCmd : datapatchNixCmd;

        logger.info(lang.entxt("START"));
        
        dpCommand.add(datapatchCmd);
        // Fixed options: verbose output, a recompile threshold of 0, and a comma-separated list of
        // ORA errors to ignore.
        dpCommand.add("-verbose");
        dpCommand.add("-recomp_threshold");
        dpCommand.add("0");  
        dpCommand.add("-ignorable_errors");
        dpCommand.add("ORA-04068,ORA-04061,ORA-04065,ORA-06508,ORA-06512");
        
        boolean isKillSwitch = upgCfg.isTerminateBlockingSessions();
        // Utils.setKillSwitch decides from the Oracle version whether to add the blocking-session
        // option, based on the terminate-blocking-sessions setting.
        Utils.setKillSwitch(datapatchRu.getOraVersion(), dpCommand, isKillSwitch);
        
        // The upgrade profile and -local_inventory are only added for versions 19.13 and later.
        // -local_inventory also requires that the inventory file already exists on disk.
        if (UpgradeUtilities.cmpVersions(datapatchRu.getOraVersion(), Version.V19_13) >= 0) {
            if (upgCfg.isCdb()) {
                dpCommand.add("-profile");
                dpCommand.add("upgrade");
            }
            
            if (this.inventoryFile.exists()) {
                dpCommand.add("-local_inventory");
                dpCommand.add(this.oPatchInvFile);
            }
        }

        // -pdbs is only added for a CDB, with the container name wrapped in single quotes.
        if (upgCfg.isCdb()) {
            dpCommand.add("-pdbs");
            dpCommand.add("'"+containerName+"'");
        }
        
        if (username != null) {
            dpCommand.add("-userid="+username);
        }
        logger.info(lang.entxt("STOP"));
    }
    
    /**
     * Add summary and progress json files.
     *
     * @param dpCommand Datapatch command.
     * @param jsonSummaryFile JSON summary file.
     * @param jsonProgressFile JSON progress file.
     */
    public void addSummaryProgressFiles(List<String> dpCommand, String jsonSummaryFile,
            String jsonProgressFile) {

        logger.info(lang.entxt("START"));
        
        dpCommand.add("-orchestration_summary");
        dpCommand.add(jsonSummaryFile);
        
        dpCommand.add("-orchestration_progress");
        dpCommand.add(jsonProgressFile);           

        logger.info(lang.entxt("STOP"));
    }    

    /**
     * Generate inventory xml, if needed.
     */
    public void generateInventoryXml() {
        // retStat is 1 if the opatch process fails or the error scan of its log returns status 1.
        // It is only used to log OPATCH_INVENTORY; the method returns nothing, so callers cannot
        // see the failure.
        int retStat = 0;
        
        logger.info(lang.entxt("START"));

        if (UpgradeUtilities.cmpVersions(this.datapatchRu.getOraVersion(), Version.V19_13) < 0) {
            logger.info(lang.entxt("STOP"));
            return;
        }     

        if (this.inventoryFile.exists()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        
        createOpatchList(this.oPatchCommand);
        // The log name is upgDir/<prefix>opatch<driver file name>.log.
        String logOpatchFileName = this.upgDir+Constants.FILE_SEP+this.prefix+"opatch"+
            this.dbUpgUtils.getUpgradeDriverFileName()+".log";
        ExecuteProcess.ProcessResult pResult = this.executeProcess.doCmds(this.oPatchCommand, null, logOpatchFileName);
        retStat = pResult.wasSuccessful() ? 0 : 1;   

        if (this.checkForErrors.checkFile(containerName, logOpatchFileName).getStatus() == 1) {
            retStat = 1;
        }
          
        if (retStat != 0) {
            logger.info(lang.entxt("OPATCH_INVENTORY", containerName));
        }

        logger.info(lang.entxt("STOP"));
    }

     /**
     * 
     * Generate pfiles before the upgrade
     * 
     */
    public void generateCatctlPfile() {
        // The pfile is upgDir/<DURING_UPGRADE prefix>catctl.ora, created by running CREATE PFILE
        // ... FROM MEMORY in this container. An existing file skips the SQL.
        String catctlPfileName = this.upgDir + Constants.FILE_SEP + 
            PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        String pFileCommand = "CREATE PFILE = '" +catctlPfileName+ "' FROM MEMORY;";
        File file = new File(catctlPfileName);
        int retStat = 0;
        
        logger.info(lang.entxt("START"));
        
        if (file.exists()) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        
        String retBuf;
        try {
            // A SQLException is logged as a pfile failure and ends the method. Otherwise the SQL
            // output buffer is scanned, and status 1 marks failure. Success or failure is only
            // logged.
            retBuf = executeSql.doSqlCmds(Collections.singletonList(pFileCommand), containerName, null, Boolean.TRUE);
            logger.info(lang.entxt("SQLPLUS_BUF")+retBuf);
        } catch (SQLException se) {
            logger.info(lang.entxt("CATCTL_PFILE", catctlPfileName), se); 
            retStat = 1;
            retBuf = se.getMessage();
            logger.info(lang.entxt("STOP"));
            return;
        }
        
        if (checkForErrors.checkBuf(containerName, retBuf).getStatus() == 1) {
            retStat = 1;
        }
        
        if (retStat == 0) {
            logger.info(lang.entxt("PFILE_CREATION", catctlPfileName));
        } else {
            logger.info(lang.entxt("CATCTL_PFILE", catctlPfileName));
        }
        
        logger.info(lang.entxt("STOP"));
    }
    
    /**
     * Generate pre-requisite json files.
     *
     * @return Integer.
     */
    public int generatePreReqFiles() {
        int retStat = 0;

        logger.info(lang.entxt("START"));

        // Returns 0 without running datapatch when the catctl abort file or the prereq summary
        // JSON already exists.
        if (this.abortFile.exists() || this.jsonSumPreqFile.exists()) {
            logger.info(lang.entxt("STOP"));
            return 0;
        }

        createPreReqList(this.dpPreqCommand);
        // The log name is upgDir/<prefix>preq<driver file name>.log. Either a failed process,
        // reported through errorBoth, or error status 1 from the log scan makes the result 1.
        String logDpPreReqFileName = this.upgDir+Constants.FILE_SEP+this.prefix+"preq" +
            this.dbUpgUtils.getUpgradeDriverFileName()+".log";

        ExecuteProcess.ProcessResult pResult = this.executeProcess.doCmds(this.dpPreqCommand, null,
                        logDpPreReqFileName);
        retStat = pResult.wasSuccessful() ? 0 : 1;
        if (retStat != 0) {
            this.logger.errorBoth("PATCH_PREREQ_ERROR", this.containerName);
        }

        if (this.checkForErrors.checkFile(this.containerName, logDpPreReqFileName).getStatus() == 1) {
            retStat = 1;
        }      
        
        logger.info(lang.entxt("STOP"));
        return retStat;
    }
    
    /**
     * Read invocation log files.
     * @param defaultMaxCount Default count.
     * @return Long.
     */
    public long readInvocationLog(long defaultMaxCount) {

        logger.info(lang.entxt("START"));

        long retCount = 0;
        String invocationFile = "";
        // Follows sqlpatch.initialize.invocationLog in the prereq summary JSON.
        // FileNotFoundException must be caught before IOException because it is a subclass.
        try (InputStream inputStream = new FileInputStream(jsonSummaryPreqFile);
             JsonReader jsonreader = Json.createReader(inputStream)) {
            JsonObject jsonObject = jsonreader.readObject();
            JsonObject patchObject = 
                jsonObject.getJsonObject("sqlpatch");
            JsonObject initObject = 
                patchObject.getJsonObject("initialize");
            invocationFile = initObject.getString("invocationLog");
        } catch (FileNotFoundException e) {
            retCount = defaultMaxCount;
            logger.warn(lang.entxt("PATCH_APPLY_COUNT_FAILED", containerName,
                    Long.toString(defaultMaxCount), lang.entxt("ERROR_READING_FILE",
                    jsonSummaryPreqFile, e.getMessage())));

        } catch (IOException c) {
            retCount = defaultMaxCount;
            logger.warn(lang.entxt("PATCH_APPLY_COUNT_FAILED", containerName,
                    Long.toString(defaultMaxCount), lang.entxt("ERROR_CLOSING_FILE",
                    jsonSummaryPreqFile, c.getMessage())));

         } finally {
            //Count the apply entries in the invocation log unless the default count was already taken
            if (retCount == 0) {
                retCount = getNumOfApplyFiles(invocationFile, defaultMaxCount);
            }
        }

        logger.info(lang.entxt("STOP"));
        return retCount;
    }
}
