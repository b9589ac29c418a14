/*
 * Turns one datapatch JSON summary file for one container into text report blocks and gathers the
 * log files it names. processSummaryFile drives the steps in order: initializeJSON parses the file
 * into jsonObject, createSummaryReport reads fields through the private getters and appends a
 * block to datapatch_summary.log, and appendDPLogFiles copies each collected log path into a
 * per-run datapatch log. Every getter walks a fixed path under "sqlpatch" and keys container data
 * by containerName. Any lookup failure is turned into "N/A", -1 or 0 instead of being thrown. The
 * getters depend on initializeJSON having filled jsonObject first. createSummaryReport fills
 * dpLogFiles, and processSummaryFile then reads it.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This program takes the JSON file path that is passed and prints the report
 * for that file
 *
 */
public final class DatapatchJSON
{
  /**
   * Message catalog: entxt builds the text passed to the logger, and txt builds the text that goes
   * into the summary report.
   */
  private final Language  lang = Language.getInstance();
  /**
   * Output directory taken from the config's DBUPGRADE_DIR entry; the summary, collected-log and
   * console-log paths are all built under it.
   */
  private final String upgDir;
  private final File jsonSumFile;
  /**
   * Used only inside initializeJSON.
   */
  private InputStream inputStream;
  private JsonReader jsonreader;
  /**
   * Parsed root of the summary file, read by every getter; it stays null until initializeJSON
   * parses successfully, and getters then fall back to their defaults through their catch blocks.
   */
  private JsonObject jsonObject;
  /**
   * The name has no prefix or id, so every instance using the same directory reads and extends the
   * same summary file.
   */
  private final String datapatchSummaryFileName;
  private final File datapatchSummaryFile;
  private final String datapatchLogFileName;
  private final File datapatchLogFile;
  /**
   * Console output of the datapatch run, used as the report body when the JSON summary is missing
   * or empty.
   */
  private final String autoUpgradeLogFileName;
  /**
   * Log paths in report order: index 0 is the invocation log, index 1 the bootstrap log, then a
   * logfile/ru_logfile pair per patch, so two patches give six entries; "N/A" entries mark paths
   * absent from the JSON.
   */
  private final List<String> dpLogFiles;
  private final String containerName;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final String fileNameId;
  private final String jsonSumFileName;
  private final DatapatchRu datapatchRu;
  /**
   * Set by initializeJSON when the summary file is missing or empty; it switches
   * createSummaryReport to the console-log report and makes processSummaryFile skip copying logs.
   */
  private boolean isErrorInJsonSummaryFile = false;

  /**
   * Only builds names and paths; no file is read or written until processSummaryFile runs.
   * datapatchRu is used here for its prefix and later for the report title.
   */
  public DatapatchJSON(String containerName, UpgradeConfig cfg, UpgLogger logger,
          String fileNameId,
          String jsonSumFileName, DatapatchRu datapatchRu)
  {
    this.upgCfg = cfg;
    // A null container name becomes the upper-cased database name, for example "cdb1" becomes
    // "CDB1"; this value is the key into the bootstrap and patchResults objects.
    this.containerName = (containerName == null) ? 
            upgCfg.getDbName().toUpperCase() : 
            containerName;
    this.logger = logger;
    upgDir = cfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
    this.fileNameId = fileNameId;
    this.datapatchRu = datapatchRu;
    this.jsonSumFileName = jsonSumFileName;
    jsonSumFile = new File(jsonSumFileName);
    datapatchSummaryFileName = upgDir +
                           (Constants.FILE_SEP) +
                     "datapatch_summary.log"; 
    datapatchSummaryFile = new File(datapatchSummaryFileName);
    // With prefix P and id 2 the name is <upgDir><sep>Pdatapatchlogfiles2.log, so each prefix and
    // id pair gets its own collected-log file.
    datapatchLogFileName = upgDir +
                           (Constants.FILE_SEP) +
                           datapatchRu.getPrefix() + 
                     "datapatchlogfiles"+fileNameId+".log";
    datapatchLogFile = new File(datapatchLogFileName);
    autoUpgradeLogFileName = upgDir + (Constants.FILE_SEP) + datapatchRu.getPrefix() + "autoupgrade" + fileNameId + ".log";
    this.dpLogFiles = new ArrayList<>();
  }

  /**
   * Returns 0 on success and also when the file is missing or empty, which is reported through the
   * flag instead; returns 1 only when opening, reading or parsing fails, and processSummaryFile
   * then stops without writing a report.
   */
  private int initializeJSON()
  {
    int retStat = 0;
    this.logger.info(lang.entxt("START"));

    // An empty file is treated the same as a missing one, because parsing zero bytes could not
    // yield an object.
    this.isErrorInJsonSummaryFile = !this.jsonSumFile.exists() || this.jsonSumFile.length() == 0;

    if (this.isErrorInJsonSummaryFile)
    {
      this.logger.errorBoth("ERROR_READING_FILE", this.jsonSumFileName," ");
      // Returning 0 here lets processSummaryFile go on and write the fallback report built from
      // the console log.
      return retStat;
    }
    try
    {
      this.inputStream = new FileInputStream(this.jsonSumFileName);
      jsonreader = Json.createReader(this.inputStream);
      // readObject needs a JSON object at the top level; malformed text or any other top-level
      // value raises a JsonException, which is handled below.
      jsonObject = jsonreader.readObject();
      jsonreader.close();
      this.inputStream.close();     
    }
    catch (FileNotFoundException e)
    {
      retStat = 1;
      this.logger.errorBoth("ERROR_READING_FILE", this.jsonSumFileName, e.getMessage());
      this.logger.errorBoth("REPORTING_FAILED",this.containerName, this.jsonSumFileName);
    }
    catch (IOException e)
    {
      retStat = 1;
      this.logger.errorBoth("ERROR_CLOSING_FILE", this.jsonSumFileName, e.getMessage());
      this.logger.errorBoth("REPORTING_FAILED",this.containerName, this.jsonSumFileName);
    }
    catch (JsonException e)
    {
      // Reaching this catch means parsing failed before the closes above ran, so the stream is
      // closed here; a failure to close is only logged as a warning.
      retStat = 1;
      try
      {
        this.inputStream.close();
      }
      catch (IOException ignore)
      {
        this.logger.warn(lang.entxt("UNEXPECTED_ERR"), ignore);
      }
      this.logger.errorBoth("ERROR_READING_FILE", this.jsonSumFileName, e.getMessage());
      this.logger.errorBoth("REPORTING_FAILED",this.containerName, this.jsonSumFileName);
    }
    this.logger.info(lang.entxt("STOP"));        
    return retStat;
  }

  /**
   * Prints every value to standard error, walking patches and both error arrays in the same order
   * as createSummaryReport; counts of -1 or 0 make the nested loops print nothing.
   */
  private void dumpFields()
  {
    System.err.println("Return Code = " +  getReturnCode());
    System.err.println("Failure reason = " +  getFailureReason());
    System.err.println("getTotalExecutionTime = " + getTotalExecutionTime());
    System.err.println("getTotalInstalledPatches = " + getTotalInstalledPatches());
    System.err.println("getDatabaseConnect = " + getDatabaseConnect());
    System.err.println("getInvocationLog = " + getInvocationLog());
    System.err.println("getBootStrapLog = " + getBootStrapLog());
    System.err.println("getBootStrapNeeded = " + getBootStrapNeeded());
    System.err.println("getBootStrapStatus = " + getBootStrapStatus());
    int patchIndexSize = getNoOfPatchResults();
    System.err.println("getNoOfPatchResults = " + patchIndexSize);
    for (int patchIndex = 0; patchIndex < patchIndexSize; patchIndex++)
    {
      System.err.println("getMode = " +getMode(patchIndex));
      System.err.println("getPatchId = " +getPatchId(patchIndex));
      System.err.println("getPatchUid = "+getPatchUid(patchIndex));
      System.err.println("getLogFile = " +getLogFile(patchIndex));
      System.err.println("getRuErrors = " +getRuErrors(patchIndex));
      System.err.println("getRuLogFile = " +getRuLogFile(patchIndex));
      System.err.println("getStatus = " +getStatus(patchIndex));
      String errorString[] = {"errors","ru_errors"};
      for (int i=0;i<errorString.length;i++)
      {
        int errorSize = getNoOfErrors(patchIndex,errorString[i]);
        System.err.println("getNoofErrors = "+errorSize);
        for (int errIndex=0;errIndex<errorSize;errIndex++)
        {
          int msgSize = getNoOfErrorsMessages(patchIndex,errIndex,errorString[i]);
          System.err.println("getnoOfErrorsMessages = "+msgSize);
          for (int msgIndex=0;msgIndex<msgSize;msgIndex++)
          {
            System.err.println("getErrorMsg = "+getErrorMsg(patchIndex,errIndex,msgIndex,errorString[i]));
          }
          System.err.println("getErrorStack = "+getErrorStack(patchIndex,errIndex,errorString[i]));
          System.err.println("getLineNum = "+getLineNum(patchIndex,errIndex,errorString[i]));
          System.err.println("getScript = "+getScript(patchIndex,errIndex,errorString[i]));
        }//end of errors
      }//end of error string
    }//end of patch index
  }

  /**
   * Rebuilds the summary file as its earlier lines followed by one new block, so reports from
   * earlier calls are kept ahead of this one; returns 1 only when the write fails.
   */
  private synchronized int createSummaryReport()
  {
    int retStat = 0;
    List<String> dpReportData = new ArrayList<>();
    this.logger.info(lang.entxt("START"));

    // If the existing file cannot be read, a warning is logged and the write below goes ahead with
    // only the new block.
    if (this.datapatchSummaryFile.exists() )
    {
      try
      {
        List<String> dpExistingReportData = UpgradeUtilities.readFileToAry(this.datapatchSummaryFileName);
        dpReportData.addAll(dpExistingReportData);
        dpExistingReportData.clear();
      }
      catch (COM103 ignore)
      {
        this.logger.warn(lang.entxt("UNEXPECTED_ERR"), ignore);
      }
    }
    //some thing went wrong
    if (this.isErrorInJsonSummaryFile)
    {
      List<String> dpReadConsoleOutput = new ArrayList<>();
      try
      {
        dpReadConsoleOutput = UpgradeUtilities.readFileToAry(this.autoUpgradeLogFileName);
      }
      catch (COM103 ignore)
      {
        this.logger.warn(lang.entxt("UNEXPECTED_ERR"), ignore);
      }
      StringBuilder sb = new StringBuilder();
      for(String s :dpReadConsoleOutput ) {
        sb.append(s + Constants.NEW_LINE);
      }
      String fatalData = lang.txt("DP_REPORT4", getTitleMode(), containerName,sb.toString());
      dpReportData.add(fatalData);
      dpReadConsoleOutput.clear();
    }
    else
    {
      // Only 0 counts as success; a real nonzero code and the -1 default for a missing or
      // unreadable returnCode both select the failure text.
      int returnCode = getReturnCode();
      String returnCodeMsg = (returnCode == 0) ? lang.txt("MSG_SUCCESS") : 
              lang.txt("MSG_FAILURE");
      int patchIndexSize = getNoOfPatchResults();
      // These two adds must come before DP_REPORT1 is built, because that message reads positions
      // 0 and 1.
      this.dpLogFiles.add(getInvocationLog());
      this.dpLogFiles.add(getBootStrapLog());
      String reportData1 = lang.txt("DP_REPORT1",getTitleMode(), containerName,getReturnCode(),returnCodeMsg,
              getFailureReason(), getTotalExecutionTime(), getTotalInstalledPatches(),getDatabaseConnect(),
              this.dpLogFiles.get(0), getBootStrapNeeded(),getBootStrapStatus(),
              this.dpLogFiles.get(1), patchIndexSize);
      dpReportData.add(reportData1);
      // The count from getNoOfPatchResults bounds this loop, so the per-patch getters are only
      // asked for indexes that exist in the container's array.
      for (int patchIndex=0;patchIndex<patchIndexSize;patchIndex++)
      {
        // After these adds, size()-2 and size()-1 are this patch's logfile and ru_logfile: for
        // patch 0 the list holds 4 entries (indexes 2 and 3), for patch 1 it holds 6 (indexes 4
        // and 5).
        this.dpLogFiles.add(getLogFile(patchIndex));
        this.dpLogFiles.add(getRuLogFile(patchIndex));
        String reportData2 = lang.txt("DP_REPORT2",getPatchId(patchIndex), getPatchUid(patchIndex),
                getMode(patchIndex),getStatus(patchIndex),this.dpLogFiles.get(this.dpLogFiles.size() - 2),
                this.dpLogFiles.get(this.dpLogFiles.size() - 1),getRuErrors(patchIndex));
        dpReportData.add(reportData2);
        // Both the "errors" and "ru_errors" arrays of each patch are reported. getNoOfErrors
        // returns -1 when an array is null or absent, and the loop then runs zero times.
        String errorString []= {"errors","ru_errors"};
        for (int i=0;i<errorString.length;i++)
        {
          int errorSize = getNoOfErrors(patchIndex,errorString[i]);
          for (int errIndex=0;errIndex<errorSize;errIndex++)
          {
            String msg="";
            int msgSize =
                    getNoOfErrorsMessages(patchIndex, errIndex, errorString[i]);
            // Joins the messages of one error: the first stands alone and each later one goes on a
            // new line after a fixed run of spaces, so ["A","B"] gives A, newline, spaces, B. A
            // count of -1 leaves msg as "".
            for (int msgIndex=0;msgIndex<msgSize;msgIndex++)
            {
              if (msgIndex == 0)
              {
                msg = getErrorMsg(patchIndex, errIndex, msgIndex,
                        errorString[i]);
              }
              else
              {
                msg = String.format("%s\n                             %s", msg,
                                    getErrorMsg(patchIndex, errIndex, msgIndex,
                                                errorString[i]));
              }
            }
            String reportData3 = lang.txt("DP_REPORT3",getErrorStack(patchIndex,errIndex,errorString[i]),
                              getScript(patchIndex,errIndex,errorString[i]),getLineNum(patchIndex,errIndex,errorString[i]),
                              msg);
            dpReportData.add(reportData3);
          }//end of erros
        }//end of error string
      }//end of patch index
    }
    try
    {
      // The whole list is written in one call, so the earlier lines and the new block land
      // together.
      UpgradeUtilities.writeAryToFile(dpReportData, this.datapatchSummaryFileName);
    }
    catch (CommonException e)
    {
      this.logger.errorBoth("ERROR_WRITING_FILE", this.datapatchSummaryFileName, e.getMessage());
      this.logger.errorBoth("REPORTING_FAILED",this.containerName, this.datapatchSummaryFileName);
      retStat = 1;
    }
    this.logger.info(lang.entxt("STOP"));
    return retStat;
  }

   /**
    * Copies one log into the collected-log file. Returns 1 if that file cannot be created or the
    * copy fails. A source path that does not exist is logged and returns 0, so a missing log is
    * not counted as a failure.
    */
   public int appendDPLogFiles(String appendFileName)
   {
      File appendFile = new File(appendFileName);
      int retStatus = 0;
      this.logger.info(lang.entxt("START"));
      this.logger.info(lang.entxt("DP_APPEND_FILE",appendFile, this.datapatchLogFileName));
      if (!this.datapatchLogFile.exists())
      {
        this.logger.info(lang.entxt("CREATING_FILE",this.datapatchLogFileName));
        try {
          datapatchLogFile.createNewFile();
        } catch (IOException e) {
          this.logger.errorBoth(e, "CREATE_FILE_ERROR", this.datapatchLogFileName + " " + e.getMessage());
          retStatus = 1;
        }
        // Stops only when creation failed; a newly created empty file goes on to receive the copy.
        if (retStatus == 1)
          return retStatus;
      }
      if (!appendFile.exists())
      {
        this.logger.info(lang.entxt("GLL_NOT_EXIST", appendFileName));
        return retStatus;
      }
      this.logger.info(lang.entxt("COPY_FILE",appendFileName, this.datapatchLogFileName));
      // The writer opens in append mode, so each copied log follows the earlier ones;
      // try-with-resources closes both streams even when copying fails midway.
      try (BufferedReader br = new BufferedReader(new FileReader(appendFile));
      BufferedWriter bw = new BufferedWriter(new FileWriter(this.datapatchLogFile, true))) {
        bw.write(lang.entxt("DP_APPEND_SEPARATOR_BEGIN", appendFileName));
        String line;
        // Copies line by line and ends each line with newLine, so line endings in the copy follow
        // the platform rather than the source.
        while((line = br.readLine())!= null){
          bw.write(line);
          bw.newLine();
        }
        bw.write(lang.entxt("DP_APPEND_SEPARATOR_END", appendFileName));
        this.logger.info(lang.entxt("COPY_FILE_M1", lang.txt("MSG_SUCCESS"),appendFileName, this.datapatchLogFileName));
      } catch(IOException e) {
        retStatus = 1;
        this.logger.errorBoth("COPY_FILE_FAILED_M1", e.getMessage(),appendFileName,this.datapatchLogFileName);
      }
      this.logger.info(lang.entxt("STOP"));
      return retStatus;
    }

  /**
   * Entry point; the order is required because the report needs the parsed object and the log
   * copying needs the list that the report fills.
   */
  public synchronized int processSummaryFile()
  {
    int retStat = 0;
    this.logger.info(lang.entxt("START"));
    retStat = initializeJSON();
    // On a parse failure no report is written and no logs are copied.
    if (retStat == 1)
    {
      return retStat;
    }
    retStat = createSummaryReport();
    // In fallback mode dpLogFiles was never filled, so only the report status is returned.
    if (this.isErrorInJsonSummaryFile)
      return retStat;
    // Every non-"N/A" path is copied even after a failure. retStat is only replaced by nonzero
    // statuses, so a 1 from the report or from any copy survives to the return.
    for (String dpLogFile: this.dpLogFiles) {
          if (!dpLogFile.equals("N/A"))
    {
      int retStatus = appendDPLogFiles(dpLogFile);
      if (retStatus != 0)
        retStat = retStatus;
    }
    }
    return retStat;
  }

  /**
   * Reads sqlpatch.summary.returnCode. getInt yields -1 when the key is absent or not a number,
   * and a missing sqlpatch or summary object raises an exception that also ends in -1.
   */
  public int getReturnCode()
  {
    try
    {
      this.logger.info(lang.entxt("START"));
      int retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("summary").getInt("returnCode", -1);
      this.logger.info(lang.entxt("STOP")+" "+retValue);
      return retValue;
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP")+" "+"-1");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR","returnCode", e.getMessage(), this.containerName));
      return -1;
    }
  }

  /**
   * str is a JSON Pointer such as "/failureReason" applied to the summary object; a pointer to a
   * key that does not exist throws and yields "N/A". toString returns JSON text, so a string value
   * keeps its quotes ("none" becomes "\"none\"") while a number 12 becomes 12.
   */
  private String summaryValues(String str)
  {
    String retValue;
    try
    {
      this.logger.info(lang.entxt("START") + str);
      JsonValue jsonValue =
        this.jsonObject.getJsonObject("sqlpatch").getJsonObject("summary").getValue(str);
      if (jsonValue != null)
        retValue = jsonValue.toString();
      else
        retValue = "N/A";
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + str+" "+"N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", str, e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + str +" "+retValue);
    return retValue;
  }

  private String getFailureReason()
  {
    return summaryValues("/failureReason");
  }

  private String getTotalExecutionTime()
  {
    return summaryValues("/totalExecutionTime");
  }

  private String getTotalInstalledPatches()
  {
      return summaryValues("/totalInstalledPatches");
  }

  /**
   * Reads sqlpatch.initialize.databaseConnect; getString gives "N/A" when the key is absent or not
   * a string.
   */
  private String getDatabaseConnect()
  {
    String retValue;
    try
    {
      this.logger.info(lang.entxt("START"));
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("initialize").getString("databaseConnect","N/A");
    }
    catch( Exception e)
    {
      this.logger.info(lang.entxt("STOP")+" "+"N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR","databaseConnect", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP")+" "+retValue);
    return retValue;
  }

  private String getInvocationLog()
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("initialize").getString("invocationLog","N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "invocationLog", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * The bootstrap data is keyed by container, for example
   * sqlpatch.initialize.bootstrap.CDB1.bootstrapLog; a container with no entry ends in the catch
   * and returns "N/A".
   */
  private String getBootStrapLog()
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("initialize").getJsonObject("bootstrap").getJsonObject(containerName).getString("bootstrapLog","N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "bootstrapLog", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Converts the integer flag to text; "-1" stands for absent, non-numeric or unreachable.
   */
  private String getBootStrapNeeded()
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = Integer.toString(jsonObject.getJsonObject("sqlpatch").getJsonObject("initialize").getJsonObject("bootstrap").getJsonObject(containerName).getInt("bootstrapNeeded",-1));
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "-1");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "bootstrapNeeded", e.getMessage(), this.containerName));
      return "-1";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  private String getBootStrapStatus()
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("initialize").getJsonObject("bootstrap").getJsonObject(containerName).getString("status","N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "bootstrapstatus", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Gives 0 when patchResults is empty or the container's entry is JSON null. An absent
   * patchResults or an absent container key throws inside the checks, and the catch also returns
   * 0, so callers never loop over a missing array.
   */
  private int getNoOfPatchResults()
  {
    this.logger.info(lang.entxt("START"));
    int retValue;
    try
    {
      if (!jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").isEmpty() && 
        !jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").isNull(containerName))
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).size();
      else
      {
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR","patchResults","-",this.containerName));
      retValue = 0;
      }
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "0");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "patchResults", e.getMessage(), this.containerName));
      return 0;
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Reads sqlpatch.patchResults.<container>[patchIndex].logfile. An index out of range or a
   * missing step throws and yields "N/A", which processSummaryFile skips when copying.
   */
  private String getLogFile(int patchIndex)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getString("logfile","N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "logfile", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Same path as getLogFile with the field "mode"; "N/A" when it cannot be read as a string.
   */
  private String getMode(int patchIndex)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getString("mode", "N/A");
    }
      catch(Exception e)
    {
      this.logger.info(lang.entxt("STOP") +" "+"N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "mode", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Reads "patchID" from the patch entry; the key's case must match the JSON exactly.
   */
  private String getPatchId(int patchIndex)
  {
      this.logger.info(lang.entxt("START"));
      String retValue;
      try
      {
        retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getString("patchID","N/A");
      }
        catch(Exception e)
      {
          this.logger.info(lang.entxt("STOP") + " " + "N/A");
          this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "patchID", e.getMessage(), this.containerName));
          return "N/A";
        }
      this.logger.info(lang.entxt("STOP") + " " + retValue);
      return retValue;
    }

  /**
   * Reads "patchUID" from the patch entry, with "N/A" for absent or unreadable values.
   */
  private String getPatchUid(int patchIndex)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getString("patchUID", "N/A");
    }
      catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "patchUID", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Reads "ru_logfile", the second path of each patch's pair in dpLogFiles.
   */
  private String getRuLogFile(int patchIndex)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getString("ru_logfile", "N/A");
    }
      catch(Exception e)
    {
      this.logger.info(lang.entxt("STOP") +" "+"N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "ru_logfile", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Reads the patch's own "status", which is separate from the bootstrap status read by
   * getBootStrapStatus.
   */
  private String getStatus(int patchIndex)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getString("status", "N/A");
    }
      catch(Exception e)
    {
      this.logger.info(lang.entxt("STOP") +" "+"N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "status", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Gives the ru_errors count as text: an empty array gives "0", while a null, absent or
   * unreachable array (count -1) gives "N/A".
   */
  private String getRuErrors(int patchIndex)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    int errorSize = getNoOfErrors(patchIndex, "ru_errors");
    if (errorSize == -1)
        retValue = "N/A";
    else
        retValue = Integer.toString(errorSize);
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * An explicit JSON null gives -1 through isNull. An absent key makes isNull throw, and the catch
   * also gives -1, so callers treat both the same way.
   */
  private int getNoOfErrors(int patchIndex,String errorString)
  {
    this.logger.info(lang.entxt("START"));
    int retValue;
    try
    {
      if (jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).isNull(errorString) )
        retValue = -1;
      else
        retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).size();
    }
    catch ( Exception e)
    {
      this.logger.info(lang.entxt("STOP") +" "+"-1");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", errorString, e.getMessage(), this.containerName));
      return -1;
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * A -1 errIndex short-circuits to -1 without touching the JSON; a null "error_message" also
   * gives -1, so the caller's message loop is skipped.
   */
  private int getNoOfErrorsMessages(int patchIndex,int errIndex,String errorString)
  {
    this.logger.info(lang.entxt("START"));
    int retValue;
    try
    {
      if (errIndex !=-1)
      {
        if (jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).getJsonObject(errIndex).isNull("error_message"))
          retValue = -1;
        else
          retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject("patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).getJsonObject(errIndex).getJsonArray("error_message").size();
      }
      else
        retValue = -1;
    }
    catch ( Exception e)
    {
      this.logger.info(lang.entxt("STOP") +" "+"-1");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "num_error_message", e.getMessage(), this.containerName));
      return -1;
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * getString with a default gives "N/A" for a message that is not a string; a bad path before it
   * ends in the catch.
   */
  private String getErrorMsg(int patchIndex, int errIndex, int msgIndex,String errorString)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject(
        "patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).getJsonObject(errIndex).getJsonArray(
        "error_message").getString(msgIndex,"N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "error_message", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }
  
  private String getErrorStack(int patchIndex, int errIndex,String errorString)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject(
        "patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).getJsonObject(errIndex).getString(
        "error_stack","N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "error_stack", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }
  
  
  /**
   * Converts "line_num" to text, using "-1" when it is absent or not a number.
   */
  private String getLineNum(int patchIndex, int errIndex,String errorString)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = Integer.toString(jsonObject.getJsonObject("sqlpatch").getJsonObject(
        "patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).getJsonObject(errIndex).getInt(
          "line_num",-1));
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "-1");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "line_num", e.getMessage(), this.containerName));
      return "-1";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }
  
  /**
   * Reads "script" from one error entry, with "N/A" for absent or unreadable values.
   */
  private String getScript(int patchIndex, int errIndex,String errorString)
  {
    this.logger.info(lang.entxt("START"));
    String retValue;
    try
    {
      retValue = jsonObject.getJsonObject("sqlpatch").getJsonObject(
        "patchResults").getJsonArray(containerName).getJsonObject(patchIndex).getJsonArray(errorString).getJsonObject(errIndex).getString(
        "script","N/A");
    }
    catch (Exception e)
    {
      this.logger.info(lang.entxt("STOP") + " " + "N/A");
      this.logger.info(lang.entxt("PATCH_REPORT_ERROR", "script", e.getMessage(), this.containerName));
      return "N/A";
    }
    this.logger.info(lang.entxt("STOP") + " " + retValue);
    return retValue;
  }

  /**
   * Title for every report block: the rollback text when datapatchRu reports a restore, otherwise
   * the apply text.
   */
  private String getTitleMode()
  {
    String returnTitle = this.datapatchRu.isRuRestore() ? lang.txt("DP_ROLLBACK") :
            lang.txt("DP_APPLY");
    return returnTitle;
  }
}
