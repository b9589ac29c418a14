package oracle.upgrade.commons.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM107;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.helpers.AnyFileType;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.CoconutDB;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.ExecutionEnv.SelectDB;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.autoupgrade.utils.errors.UPG1002;
import oracle.upgrade.autoupgrade.utils.errors.UPG1606;
import oracle.upgrade.autoupgrade.utils.errors.UPG1607;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;
import oracle.upgrade.commons.dbinspector.tools.ReleaseConstants;
import oracle.upgrade.commons.dbinspector.tools.Unit;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 * This utilities class holds various utilities to be used by the Upgrade product
 * It helps in isolating utility functions from product code and any 3rd party
 * utilities we might use
 */
public final class UpgradeUtilities
{



  private final static Language          lang  = Language.getInstance();

  /**
   * This class should not be instantiated anywhere since it holds none-state
   * utility function
   */
  private UpgradeUtilities()
  {
  }

  /**
   * 
   * @param bytes
   * @return This function converts a byte[] array to a Base64 text string
   */
  public static String bytesToBase64(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * 
   * @param encodedData
   * @return This function converts from a base64 text string to a byte array
   */
  public static byte[] base64ToBytes(String encodedData)
  {

    return Base64.getDecoder().decode(encodedData);

  }


  /**
   * This method creates an upgrade appender and returns the lgging context that
   * is used by the Upgrade timer thread appenders to display environment errors
   * on screen
   * 
   * @param logsBase
   * @return
   */
  public static UpgLogger createNonSharedLogger(String logsBase,
      String logName,
      String conName)
  {

    // try to create a logs folder if it doesn't yet exists, login will happen regardless
    // this at least will have a folder to create appenders
    // if it's already there, this will just be ignored
    try
    {
      Files.createDirectories(Paths.get(logsBase));
    }
    catch (IOException e)
    {
    }

    UpgLogger logger = new UpgLoggerBuilder(logsBase)
        .newAppender(logName.toLowerCase()).create();
    logger.info(lang.entxt("DBUI_STARTING_LOG", conName));
    return logger;
  }

  /**
   * 
   * Compares two files by their checksums
   * If the 2 files are the same, will return true else false
   * 
   * @param source
   * @param target
   * @return
   */
  public static boolean compareFiles(Path source, Path target,
      UpgLogger logger)
  {

    String signature1 = fileCheckSum(source.toString(), logger);
    String signature2 = fileCheckSum(target.toString(), logger);
    return signature1.equals(signature2);
  }


  /**
   * @return the number of occurrences of a given character in a string
   */
  public static int occurs(String s, char c)
  {

    return Utilities.occurs(s, c);

  }

  /**
   * 
   * @param s
   * @param c
   * @return the number of occurrences of a given character in a string
   */
  public static int occurs(Version s, char c)
  {

    return Utilities.occurs(s.val(), c);

  }

  public static void createDir(String dir) throws COM107
  {
    final File folder = new File(dir);

    if (!folder.exists())
    {

      if (!folder.mkdirs())
      {
        throw new COM107(null, Paths.get(dir));
      }

    }
  }





  /**
   * copies the source file to the target file.
   * 
   * @param src
   * @param target
   * @exception AutoUpgException
   */
  public static void copyFile(String src, String target)
      throws AutoUpgException
  {
    String msgeng = null;
    String msgloc = null;
    boolean bIsValidSrc = true;
    boolean bIsValidTarget = true;
    String errSrc = src;
    String errTarget = target;

    if (src == null || src.equals(""))
    {
      errSrc = "";
      bIsValidSrc = false;
    }
    if (target == null || target.equals(""))
    {
      errTarget = "";
      bIsValidTarget = false;
    }
    if (!bIsValidSrc || !bIsValidTarget)
    {
      msgeng = lang.entxt("COPY_FILE_FAILED", errSrc, errTarget);
      msgloc = lang.txt("COPY_FILE_FAILED", errSrc, errTarget);
      msgeng += lang.entxt("COPY_INVALID");
      msgloc += lang.txt("COPY_INVALID");
      throw new UPG1002(errSrc, errTarget);
    }

    File s = new File(src);
    File t = new File(target);
    InputStream inputSrc = null;
    OutputStream outputTgt = null;

    int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];
    int length = 0;

    try
    {
      inputSrc = new FileInputStream(s);
      outputTgt = new FileOutputStream(t);

      while ((length = inputSrc.read(buffer, 0, bufferSize)) > 0)
      {
        outputTgt.write(buffer, 0, length);
      }

    }
    catch (IOException e)
    {
      throw new UPG1002(src, target);
    }
    finally
    {
      try
      {
        if (inputSrc != null)
        {
          inputSrc.close();
        }
      }
      catch (IOException e)
      {
        // Do Nothing - file could have been closed already
      }

      try
      {
        if (outputTgt != null)
        {
          outputTgt.close();
        }
      }
      catch (IOException e)
      {

        // Do Nothing - file could have been closed already
      }

    }
  }



  /**
   * This function generate as list of PDB from source database which will be
   * not cloned because of the Standby_PDB tag on DG environment
   * 
   * @param upgcfg
   * @return List of PDBs
   */
  public static List<String> getStandbyNonePdbList(UpgradeConfig upgcfg)
  {
    List<String> pdbList = new ArrayList<String>();
    if (upgcfg.isTargetOnDG()
        && (upgcfg.getWorkOption() == WorkOption.noncdb2pdb
            || upgcfg.getWorkOption() == WorkOption.unplugPlug
            || upgcfg.getWorkOption() == WorkOption.noncdb20)
        && upgcfg.getPdbList() != null)
    {
      for (Container pdb : upgcfg.getPdbList())
      {
        if (upgcfg.getStandbyPdbSet().contains(pdb.getName()))
        {
          continue;
        }
        else
        {
          pdbList.add(pdb.getName());
        }
      }
      return pdbList;
    }
    else
    {
      return pdbList;
    }

  }

  /**
   * 
   * @return A string with the UTC date in d=yyyy-MM-dd, t=HH:mm:ss format
   */
  public static String getUtcDate()
  {
    return Utilities.getUtcDate();
  }

  /**
   * 
   * @param localDateTime
   * @param format
   * @return
   */
  public static String getDateStr(LocalDateTime localDateTime, String format)
  {
    return Utilities.getDateStr(localDateTime, format);
  }

  /**
   * 
   * Parse a date from a string to a LocalDateTime object
   * 
   * @param dateString The date represented as String
   * @param format     The format used to format the date
   * @return
   */
  public static LocalDateTime parseDate(String dateString, String format)
  {
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(format);
    return LocalDateTime.parse(dateString, dateFormatter);
  }



  /**
   * 
   * Function to count the number of times a substring appears in a string
   * 
   * @param findStr
   * @param str
   * @return
   */
  public static int countMatches(String findStr, String str)
  {
    // only proceed if inputs are valid

    int lastIndex = 0;
    int retCount = 0;

    if (findStr == null || findStr.isEmpty() || str == null)
    {
      return retCount;
    }
    else
    {
      int findStrLen = findStr.length();
      while (true)
      {
        lastIndex = str.indexOf(findStr, lastIndex);

        if (lastIndex != -1)
        {
          retCount++;
          lastIndex += findStrLen;
        }
        else
        {
          break;
        }
      }
      // return number of times findStr appears in str
      return retCount;
    }
  }

  /**
   * 
   * @param uc The config object
   * @return The flashback space used and the space limit
   * @throws SQLException
   * @throws AutoUpgException
   */
  public static String getFlashbackSpaceInfo(UpgradeConfig uc,
      UpgLogger logger,
      Stage stage) throws SQLException, AutoUpgException
  {

    String sqlStmt = """
        SELECT SPACE_LIMIT||'#'||SPACE_USED FROM SYS.V$RECOVERY_FILE_DEST;""";
    long timeout = 60000;

    try
    {
      ExecuteSql sql = ExecuteSql.smartExec(logger, uc, stage);

      List<String> queryResult = sql.quickSQL(null, sqlStmt, timeout, false,
          false);

      if (queryResult == null || queryResult.size() <= 0)
      {
        throw new SQLException(lang.txt("FLASHBACK_INFO_QUERY_ERR"));
      }
      else
      {
        String flashback = queryResult.get(0);
        return flashback;
      }
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      UPG0600 ex = new UPG0600(e, e.getLocalizedMessage());
      ex.setStatusErrorMsg(e.getLocalizedMessage());
      throw ex;
    }

  }

  /**
   * 
   * @param fileName
   * @param configParmName
   * @param logger
   * @return True when the file has a value and can be read false otherwise
   */
  public static boolean checkFile(String fileName,
      String configParmName,
      UpgLogger logger)
  {
    if (fileName == null || fileName.equals("N/A"))
    {
      return true;
    }
    File file = new File(fileName);
    if (file.exists() && file.canRead())
    {
      return true;
    }
    else
    {
      logger.error(
          lang.entxt("FILE_NOT_READABLE", configParmName + " " + fileName),
          lang.txt("FILE_NOT_READABLE", configParmName + " " + fileName));
      StdUtil.errPrintln(
          lang.txt("FILE_NOT_READABLE", configParmName + " " + fileName));
      return false;
    }
  }

  /**
   * Validate if provided path is absolute and has write permissions.
   * 
   * @param filePath         Path to validate.
   * @param reference        Reference to validate.
   * @param logger           Logger object.
   * @return True if provided path is compliance with our standards.
   */
  public static boolean validateLogDirectory(String filePath,
      String reference,
      UpgLogger logger)
  {

    try
    {
      File file = new File(filePath);
      if (!file.isAbsolute())
      {
        logger.error(lang.entxt("NOT_ABSOLUTE", reference, filePath),
            lang.txt("NOT_ABSOLUTE", reference, filePath));
        StdUtil.errPrintln(lang.txt("NOT_ABSOLUTE", reference, filePath));
        return false;
      }
      else if (file.exists())
      {
        if (file.isFile())
        {
          logger.error(lang.entxt("NOT_DIRECTORY", reference, filePath),
              lang.txt("NOT_DIRECTORY", reference, filePath));
          StdUtil.errPrintln(lang.txt("NOT_DIRECTORY", reference, filePath));
          return false;
        }
        if (!file.canWrite())
        {
          logger.error(lang.entxt("CANNOT_WRITE", reference, filePath),
              lang.txt("CANNOT_WRITE", reference, filePath));
          StdUtil.errPrintln(lang.txt("CANNOT_WRITE", reference, filePath));
          return false;
        }
        else
        {
          return true;
        }
      }
      else
      {
        if (file.mkdirs())
        {
          return true;
        }
        else
        {
          logger.error(lang.entxt("CANNOT_WRITE", reference, filePath),
              lang.txt("CANNOT_WRITE", reference, filePath));
          StdUtil.errPrintln(lang.txt("CANNOT_WRITE", reference, filePath));
          return false;
        }
      }
    }
    catch (Exception e)
    {
      logger.error(lang.entxt("INVALID_VALUE", reference, filePath),
          lang.txt("INVALID_VALUE", reference, filePath));
      StdUtil.errPrintln(lang.txt("INVALID_VALUE", reference, filePath));
      return false;
    }

  }

  /**
   * Creates checksum for the file specified.
   * 
   * @param filePath to generate checksum
   * @return MD5 checksum
   */
  public static String fileCheckSum(String filePath, UpgLogger logger)
  {

    return Utilities.fileCheckSum(filePath, logger);

  }


  /**
   * Validate if this version of the hub supports this upgrade scenario
   * 
   * @param uc     The config
   * @param logger The LogManager
   */
  public static void validateSupportedVersionForTheUpgradeScenario(UpgradeConfig uc,
      UpgLogger logger)
      throws COM110, UPG1606, UPG1607, COM116
  {
    final String targetVersion = uc.getTargetVersion();
    final String sourceVersion = uc.getSourceVersion();

    logger.info(lang.entxt("UTL_7", targetVersion));

    final Matcher matcher = getTargetVersionPattern().matcher(targetVersion);

    if (!matcher.find())
    {
      UPG1607 upg1607 = new UPG1607();
      throw (UPG1607) upg1607.setStatusErrorMsg(upg1607.getCustomCause(false));
    }


    final String sourceVersionDot = sourceVersion.substring(0,
        uc.getSourceVersion().lastIndexOf("."));

    final String upgradeVersions = (String) new ReleaseConstants(
        uc.getTargetVersion()).getReleaseConstants().get("C_UPGRADABLE_VERSIONS");

    logger.info(lang.entxt("UTL_5", targetVersion, upgradeVersions));

    boolean invalidSource = true;

    for (String version : upgradeVersions.split(","))
    {
      if (Utilities.cmpVersions(sourceVersionDot, version,
          Utilities.occurs(version, '.')) == 0)
      {
        invalidSource = false;
      }
    }

    if (invalidSource)
    {
      UPG1606 upg1606 = new UPG1606();
      throw (UPG1606) upg1606.setStatusErrorMsg(upg1606.getCustomCause(false));
    }
    logger.info(lang.entxt("UTL_6", sourceVersionDot, targetVersion));

  }

  private static Pattern getTargetVersionPattern()
      throws COM116
  {
    final String targetVersionStr = (String) Settings.getInstance().getBuild()
        .get("build.supported_target_versions");
    final StringBuilder patternStr = new StringBuilder("^(");


    for (String targetVersion : targetVersionStr.split(","))
    {
      int numberDots = Utilities.occurs(targetVersion, '.');

      // We currently do not support more then 5 element version strings
      if (numberDots > 4)
      {
        throw new COM116(lang.txt("ERROR_TARGET_VERSION"));
      }

      patternStr.append("(").append(targetVersion.replace(".", "\\."))
          .append("(\\.\\d+){0,")
          .append(4 - numberDots).append("})|");
    }

    patternStr.deleteCharAt(patternStr.lastIndexOf("|")).append(")$");

    return Pattern.compile(patternStr.toString());
  }



  public static Optional<UpgradeJob> getJob(UpgradeConfig uc)
  {
    Map<Integer, UpgradeJob> jobsTable = AutoUpgradeMain.jobsTable;
    if (jobsTable.isEmpty())
    {
      return Optional.empty();
    }
    else
    {

      return jobsTable.values().stream()
          .filter(j -> j.getOracleSid().equalsIgnoreCase(uc.getSID()))
          .findAny();
    }
  }

  public static Stage getJobStage(UpgradeConfig uc)
  {
    Optional<UpgradeJob> job = getJob(uc);
    return job.isPresent() ? job.get().getStage() : Stage.SETUP;
  }


  /**
   * Calculate the default value of "COMPATIBLE" for the given target version
   * 
   * @param targetVersion in full dot format (e.g., "12.2.0.1")
   * @return the default COMPATIBLE value (e.g., "12.2.0")
   */
  public static String getDefaultCompatible(String targetVersion)
  {
    String target = convert_version_to_n_dots(targetVersion, 0);
    if (convert_version_to_n_dots(targetVersion, 1).equals(Version.V122
        .toDotVal(1)))
    {
      return Version.V122.toDotVal(2);
    }

    return convert_version_to_n_dots(target, 2);
  }

  public static boolean sameBinaryFile(AnyFile file1, AnyFile file2)
      throws IOException
  {

    boolean bothOsFiles = file1.getAnyFileType() == AnyFileType.FILESYSTEM
        && file2.getAnyFileType() == AnyFileType.FILESYSTEM;

    if (bothOsFiles)
    {
      return Utilities.sameBinaryFile(file1.getPath(), file2.getPath());
    }

    return false;
  }

  public static Optional<Boolean> unplugRelocateSourceIsNonCDB(UpgradeConfig uc)
  {
    if (uc.getWorkOption() != WorkOption.unplugRelocate)
    {
      return Optional.empty();
    }
    return Optional.of(uc.getClonedDBs().stream().allMatch(ClonedDB::isNonCDB));
  }

  /**
   * 
   * @param uc the UpgradeConfig object
   * @return an Optional with upgrade job if exists. Empty optional
   *         otherwise
   */
  public static Optional<UpgradeJob> getJobFromUpgradeConfig(CommonConfig uc)
  {
    return JobsReporter.getReporter().getAllJobs().stream()
        .filter(j -> j.getOracleSid().equalsIgnoreCase(uc.getSid())).findFirst();
  }

  /**
   * 
   * @param job the UpgradeJob object
   * @return an Optional with upgrade config if exists. Empty optional
   *         otherwise
   */
  public static Optional<UpgradeConfig> getUpgradeConfigFromJob(UpgradeJob job)
  {
    return UpgradeSettings.getInstance().getConfigEntries().stream()
        .filter(uc -> uc.getSID().equalsIgnoreCase(job.getOracleSid()))
        .findFirst();
  }

  /**
   * 
   * @param config the CommonConfig object
   * @return an Optional with upgrade config if exists. Empty optional
   *         otherwise
   */
  public static Optional<UpgradeConfig> getUpgradeConfigFromCommonConfig(CommonConfig config)
  {
    return UpgradeSettings.getInstance().getConfigEntries().stream()
        .filter(c -> c == config).findAny();
  }

  public static boolean useFastDeploy(UpgradeConfig upgcfg,
      UpgradeJob job,
      UpgLogger logger)
  {

    DeployMode depMode = Settings.getInstance().getDepMode();
    if (depMode != DeployMode.FAST_DEPLOY)
    {
      return false;
    }

    Optional<String> fastDeploy = job
        .getJobContext(ContextValues.fast_deploy);
    if (fastDeploy.isPresent())
    {
      boolean run = fastDeploy.get().equals("YES");
      return run;
    }

    ContextStorage<ContextValues> contextStorage = new ContextStorage<>(null,
        upgcfg, logger);

    Optional<String> fixupsSuccess = contextStorage
        .getJobContext(ContextValues.successful_fixups);

    int maxDelayInDays = UpgradeSettings.getInstance()
        .sysIntParam(UpgradeSysParameter.SKIP_PREFIXUPS_DAY_LIMIT);
    if (!fixupsSuccess.isPresent())
    {
      logger.infoBoth("NOT_SKIPPING_PREFIXUPS",
          job.getJobId(), maxDelayInDays);
      return false;
    }

    LocalDateTime fixupDate = UpgradeUtilities.parseDate(fixupsSuccess.get(),
        "yyyy-MM-dd HH:mm:ss");

    LocalDateTime threeDaysAfter = fixupDate.plusDays(maxDelayInDays);

    boolean useFastDeploy = LocalDateTime.now().isBefore(threeDaysAfter);

    job.addJobContext(ContextValues.fast_deploy, useFastDeploy ? "YES" : "NO");
    if (useFastDeploy)
    {
      logger.infoBoth("SKIPPING_PREFIXUPS",
          job.getJobId());
      Map<String, CoconutDB> map = contextStorage.getContainersDBs();
      reloadContextDbs(map, job, logger);
    }
    else
    {
      logger.infoBoth("NOT_SKIPPING_PREFIXUPS",
          job.getJobId(), maxDelayInDays);
    }

    return useFastDeploy;
  }

  /**
   * 
   * Check if distributed upgrade is configured.
   * 
   * @param uc UpgradeConfig
   * @return true if Distributed Upgrade has been defined. false otherwise.
   */
  public static boolean isDistributedUpgrade(UpgradeConfig uc)
  {
    Optional<String> tuneSettingOpt = uc
        .getTuneSetting(TuneSetting.DISTRIBUTED_UPGRADE);
    return tuneSettingOpt.isPresent()
        && tuneSettingOpt.get().equalsIgnoreCase("true");

  }

  private static void reloadContextDbs(Map<String, CoconutDB> containerDBs,
      UpgradeJob job,
      UpgLogger logger)
  {
    logger.info(lang.entxt(("START")));
    List<ContextValues> values = Arrays.asList(ContextValues.steady_data,
        ContextValues.fix_ups_list,
        ContextValues.tde_details_source);
    for (Map.Entry<String, CoconutDB> entry : containerDBs.entrySet())
    {
      String conName = entry.getKey();
      CoconutDB coconutDB = entry.getValue();

      values.forEach(key ->
      {
        final Optional<Object> opcObject = coconutDB.get(key.name());
        opcObject.ifPresent(object ->
        {
          {
            logger.info(lang.entxt("UTL_MX1", conName, key.name()));
            job.saveToDB(conName, key, object);
          }
        });
      });

    }
    logger.info(lang.entxt(("END")));
  }

  public static Optional<ClonedDB> getClonedDB(Container container,
      UpgradeConfig uc)
  {
    return Utilities.getClonedDB(container, uc);
  }

  public static SelectDB smartExecUpgradeSelect(final UpgradeConfig upgCfg,
      final Stage stage)
  {

    if (upgCfg.getWorkOption() == WorkOption.standbyDeploy)
    {
      return SelectDB.TARGET;
    }

    boolean beforeTransition;
    boolean beforeUpgrade;
    if (stage == Stage.SETUP)
    {
      // During setup, the stage is treated as before both the transition and
      // the upgrade.
      beforeTransition = true;
      beforeUpgrade = true;
    }
    else
    {
      JobDefinitions jobDefs = JobDefinitions.getInstance();
      // Fall back to true if the work option doesn't define a transition
      // stage.
      beforeTransition = upgCfg.getWorkOption()
          .getTransitionStage()
          .map(ts ->
            jobDefs.getStageOrder(upgCfg, stage, ts).isBeforeOrUndefined())
          .orElse(true);

      beforeUpgrade = jobDefs
          .getStageOrder(upgCfg, stage, Stage.DBUPGRADE).isBeforeOrUndefined();
    }

    if (beforeTransition)
    {
      DeployMode deployMode = Settings.getInstance().getDepMode();
      if (beforeUpgrade && !deployMode.isUpgradeOrPostFixups())
      {
        return SelectDB.SOURCE;
      }

      return SelectDB.TARGET;
    }

    return SelectDB.TARGET_CDB;
  }

  public static Function<ExecutionEnv, CommonConfig> getBasicConfigFunc(
      final List<Container> pdbs)
  {
    final boolean isCdb = !pdbs.isEmpty();

    return env ->
    {
      final String oracleSid = Objects.requireNonNull(env.getOracleSid());
      return new UpgradeConfigBuilder()
          .sid(oracleSid)
          .dbName(oracleSid)
          .isCDB(isCdb)
          .pdbs(pdbs)
          .dbVersion("N/A")
          .targetVersion("N/A")
          .build();
    };
  }

  /**
   * @param versionA a valid version (e.g 12.1.0.0.0). If more than 5 dots are passed, the 5 first will be used
   * @param versionB a valid version (e.g 12.1.0.0.0). If more than 5 dots are passed, the 5 first will be used
   * @return 1 if version a > version b (MEP will be Preferred) -1 if version a < version b 0 if versions are the equal ( as a => 12.2, b => 12.2.0.0
   *         and a => 12.1.0.2.190416, and b => 12.1.0.2.0)
   */
  public static int cmpVersions(String versionA, String versionB)
  {
    return Utilities.cmpVersions(versionA, versionB);
  }

  public static int cmpVersions(Version versionA, String versionB)
  {
    return Utilities.cmpVersions(versionA, versionB);
  }

  public static int cmpVersions(String versionA, Version versionB)
  {
    return Utilities.cmpVersions(versionA, versionB);
  }

  public static int cmpVersions(Version versionA, Version versionB)
  {
    return Utilities.cmpVersions(versionA, versionB);
  }

  /**
   *
   * @param versionA       string containing one package version
   * @param versionB       string containing package version
   * @param number_of_dots the depth of comparison (comparing first 2 element from a version say the major and minor) set to zero for full string
   *                       comparison
   * @return -1 if string a is less than string b, 0 if they are same , +1 if a is bigger than b
   */
  public static int cmpVersions(String versionA, String versionB,
      int number_of_dots)
  {
    return Utilities.cmpVersions(versionA, versionB, number_of_dots);
  }

  public static int cmpVersions(Version versionA, String versionB,
      int number_of_dots)
  {
    return Utilities.cmpVersions(versionA, versionB, number_of_dots);
  }

  public static int cmpVersions(String versionA, Version versionB,
      int number_of_dots)
  {
    return Utilities.cmpVersions(versionA, versionB, number_of_dots);
  }

  public static int cmpVersions(Version versionA, Version versionB,
      int number_of_dots)
  {
    return Utilities.cmpVersions(versionA, versionB, number_of_dots);
  }

  /***
   * @param version        string containing one full valid version. Examples: 12.1.0.2.130416
   * @param number_of_dots the number of dots that will achieve the conversion
   * @return the version converted to the given number of dots
   */
  public static String convert_version_to_n_dots(String version,
      int number_of_dots)
  {
    return Utilities.convert_version_to_n_dots(version, number_of_dots);
  }

  /**
   * Returns the full qualified name of a class, trims the package name
   *
   * @param c Class
   * @param <T> generic class
   * @return short name of the class, then by specifying false returns the FQN of the class
   */
  public static <T> String getClassName(Class<T> c)
  {

    return Utilities.getClassName(c);
  }

  /**
   * Returns the full qualified name of a class, trims the package name
   *
   * @param c Class
   * @param simple specify false and returns FQN
   * @param <T> generic class
   * @return short name of the class, then by specifying false returns the FQN of the class
   */
  public static <T> String getClassName(Class<T> c, boolean simple)
  {
    return Utilities.getClassName(c, simple);
  }

  /**
   * Returns a logging cfg which doesn't prints anything
   *
   * @return configured logging object
   */
  public static UpgLogger getNoLoggingLogger()
  {
    return Utilities.getNoLoggingLogger();
  }

  /**
   * Write a list of String to file.
   *
   * @param list list to write
   * @param fileName the file path
   */
  public static void writeAryToFile(Iterable<String> list, String fileName) throws CommonException
  {
    Utilities.writeAryToFile(list, fileName);
  }

  /**
   * Generate UUID
   *
   * @return the 36 character lenght UUID string e6f7e542-2ce0-4c60-b7c0-0e69bc5cb059
   */
  public static String genUUID()
  {
    return Utilities.genUUID();
  }

  /**
   * @param sb         StringBuilder to work on
   * @param startIndex the starting index
   * @param endIndex   the ending index
   * @param newWord    new word to be inserted between start and end index
   */
  public static void replaceStringBuilder(StringBuilder sb,
      int startIndex,
      int endIndex,
      String newWord)
  {
    Utilities.replaceStringBuilder(sb, startIndex, endIndex, newWord);
  }

  /**
   * @param list of strings
   * @return string containing the list values and delimited via new line
   */

  public static String list2text(List<String> lines)
  {

    return Utilities.list2text(lines);
  }

  /**
   * Read a file to array list and return it.
   * 
   * @param fileName
   *          name of the file to be read
   * @return
   */
  public static List<String> readFileToAry(String fileName) throws COM103
  {
    return Utilities.readFileToAry(fileName);
  }

  /**
   * Given a source path, recursively resolve any symlink encountered in the path
   *
   * @param source - the path we want to resolve
   * @return a path with no symlinks
   * @throws IOException thrown by Files.readSymbolicLink
   */
  public static Path getPathNoSymlinks(Path source) throws IOException
  {
    return Utilities.getPathNoSymlinks(source);
  }

  /**
   * Validate if provided path is absolute and has write permissions.
   * 
   * @param filePath
   *          Path to validate.
   * @param reference
   *          Reference to validate.
   * @param logger
   *          Logger object.
   * @return True if provided path is compliance with our standards.
   */
  public static boolean validateDirectory(String filePath, String reference,
      UpgLogger logger)
  {
   
    return Utilities.validateDirectory(filePath, reference, logger);
    
  }

  /**
   * @param path which we want to read
   * @return text read from file
   * @throws COM103
   */
  public static String readFile(String path) throws COM103
  {
    return Utilities.readFile(path);
  }

  /**
   * Get md5 checksum for a local configuration file
   *
   * @param filePath the fullpath to the configuration file. (/tmp/a.txt)
   * @return Returns the md5 checksum value for the config file. returns cfgfile not found if no file found
   * 
   */
  public static String configFileChecksum(String filePath)
  {
    return Utilities.configFileChecksum(filePath);
  }


  /**
   * perform batches for a list
   *
   * @param source input for clear error. can be null
   * @param length batch size
   * @param <T>    generic parameter
   * @return stream of lists with sub-items from the prime list
   */
  public static <T> Stream<List<T>> batches(List<T> source, int length)
  {
    return Utilities.batches(source, length);
  }

  /**
   * Format trace
   * 
   * @param t
   * @return
   */
  public static String formatTrace(Throwable t)
  {
    return Utilities.formatTrace(t);
  }


  /**
   * Convert units. There are only fractional bytes defined for the moment. We need to add more types like sec <-> minutes
   *
   * @param inputUnit  unit type
   * @param value          the no of units
   * @param desiredUnit    the desired units
   * @param logger         logger object
   * @return the transformed units size
   */
  public static double convertUnits(Unit inputUnit,
      long value,
      Unit desiredUnit,
      UpgLogger logger)
  {
    return Utilities.convertUnits(inputUnit, value, desiredUnit, logger);
  }

  /**
   * Creates the thread pool factory
   *
   * @param threadPrefix the prefix used in naming the threads in the pool to better identify them
   * @return return the ThreadFactory object
   */
  public static ThreadFactory threadPoolFactory(String threadPrefix)
  {
    return Utilities.threadPoolFactory(threadPrefix);
  }

  /**
   * Create job logger
   *
   * @param job
   * @param config
   * @return
   */
  public static UpgLogger createJobLogger(CommonJob<?, ?, ?> job,
      CommonConfig config)
  {
    return Utilities.createJobLogger(job, config);
  }

  /**
   * Get current year
   *
   * @return
   */
  public static int getCurrentYear()
  {
    return Utilities.getCurrentYear();
  }

  public static Stage getStageFromEnum(Enum<?> stage)
  {
    if (stage instanceof Stage)
    {
      return (Stage) stage;
    }
    else
    {
      throw new IllegalArgumentException(
          Utilities.getClassName(stage.getClass()));
    }
  }

  public static void deleteUnknownParameterFromPfile(CheckForErrorsStatus retStat,
      CommonConfig config,
      UpgLogger logger)
  {
    String[] paramMsg = retStat.getStatusReason().split(",");
    String param = paramMsg[1].substring(1);

    PFileActions pFileActions = new PFileActions(config, logger);
    logger.warnBoth("DELETE_UNKNOWN_PARAM", param);
    pFileActions.deleteParameterInPFile(param,
        pFileActions.getDuringUpgPFile());
    pFileActions.deleteParameterInPFile(param, pFileActions.getAfterUpgPFile());
    
  }

  public static void deleteSpfile(UpgLogger logger,
      UpgradeConfig config)
      throws IO102
  {
    String dbs = Constants.IS_WINDOWS ? "database" : "dbs";
    String spfileName = "spfile" + config.getInstanceName() + ".ora";
    Path spfile = Paths.get(config.getTargetOracleBaseConfig(),
        dbs, spfileName);

    try
    {
      logger.info(lang.entxt("CFS_M15", spfile.toString()));
      if (Files.exists(spfile))
      {
        logger.info(lang.entxt("CFS_M14", spfile.toString()));
        Files.delete(spfile);
      }
    }
    catch (IOException e)
    {
      logger.warn(lang.entxt("CFS_ERROR", spfile.toString()));
      throw new IO102(e);
    }

  }

}
