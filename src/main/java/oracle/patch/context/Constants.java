package oracle.patch.context;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM140;
import oracle.patch.helpers.PatchUtilities;

/**
 * All default constants
 *
 * Autopatch constants
 */
public final class Constants {

  private Constants() {
    // private constructor
  }

  /**
   * Default operating system groups
   */
  // Default group names for various DBA roles in Oracle software installations
  public static final String OINSTALL_GROUP = "oinstall";
  public static final String DEFAULT_DBA_GROUP = "dba";
  public static final String DEFAULT_OPER_GROUP = "oper";
  public static final String DEFAULT_BACKUP_GROUP = "backupdba";
  public static final String DEFAULT_DG_GROUP = "dgdba";
  public static final String DEFAULT_KM_GROUP = "kmdba";
  public static final String DEFAULT_RAC_GROUP = "racdba";


  /**
   * true when autopatch is not running inside autoupgrade
   */
  // True when not running inside AutoUpgrade
  public static final boolean AUTOPATCH_IS_SELF_CONTAINED = !PatchUtilities.runningInsideAU().isPresent();

  // All commands
  /**
   * Extracting utility for windows
   */
  public static final String TAR_EXE = "tar.exe";

  /**
   * Setup file name for Windows platforms
   */
  public static final String SETUP_EXE = "setup.exe";

  /**
   * Extracting utility for linux
   */
  public static final String UNZIP = "unzip";

  /**
   * Create zip utility for linux
   */
  public static final String ZIP = "zip";

  /**
   * Installer name for linux platforms
   */
  public static final String RUN_INSTALLER = "runInstaller";


  /**
   * Extracting utility Constant.
   */
  public static final String EXTRACT_UTILITY = oracle.commons.context.Constants.IS_WINDOWS ? TAR_EXE : UNZIP;

  /**
   * Create zip utility Constant.
   */
  public static final String CREATE_ZIP_UTILITY = oracle.commons.context.Constants.IS_WINDOWS ? TAR_EXE : ZIP;

  /**
   * Oracle Installer name depends on the platform.
   */
  public static final String INSTALLER_FILENAME = oracle.commons.context.Constants.IS_WINDOWS ? SETUP_EXE
      : RUN_INSTALLER;

  /**
   * Pattern to catch account being user in windows related platforms
   */
  public static Pattern WINDOWS_ACCOUNT_TYPE_PATTERN = Pattern
      .compile("^(VIRTUAL|BUILT_IN)|((USER):([\\w .\\-\\\\]+))", Pattern.CASE_INSENSITIVE);

  /**
   * Default text message location for autopatch
   */
  public static final String AUTOPATCH_LANG_TEXT = "/resources/autopatch/lang/text";

  /**
   * Customer text message location for autopatch
   */
  public static final String AUTOPATCH_CUSTOMER_LANG_TEXT = "/resources/autopatch/lang/text_cust";

  /**
   * Error management message location for autopatch
   */
  public static final String AUTOPATCH_ERROR_MANAGEMENT_LANG_TEXT = "/resources/autopatch/error_mgtm/errors";

  /**
   * Oracle Linux major release, -1 when not on Linux or unknown
   */
  public static final int ORACLE_LINUX_VERSION = getLinuxVersion();

  /**
   * true when on Oracle Linux 9 machine
   * more precisely when linux release is equal or greater to 9
   */
  public static final boolean ORACLE_LINUX_VERSION_9 = ORACLE_LINUX_VERSION >= 9;

  /**
   * minimum release to apply on Oracle Linux 9 or greater
   */
  public static final String ORACLE_LINUX_9_MINIMUM_RU = "19.22";
  public static final String GRID_NOT_RUNNING = "grid is not running";

  /**
   *
   * @return the command that finds the running grid crsd process
   */
  public static List<String> getFindGridPathCommand() {
    return !oracle.commons.context.Constants.IS_WINDOWS
            ? Arrays.asList("/bin/sh", "-c", "ps -ef | grep 'crsd.bin' | grep -v grep || echo " + "'" + GRID_NOT_RUNNING
                    + "'")
            : Collections.emptyList();
  }

  /**
   * pattern to extract the grid home from the crsd process
   */
  public static final String GRID_HOME = !oracle.commons.context.Constants.IS_WINDOWS
          ? "(/\\S+?)/bin/crsd\\.bin"
          : " ";

  public static final String AMPERSAND_HTTP = "%25";
  public static final LocalDateTime RU_23_26_0_RELEASE_DATE = LocalDateTime.of(2025, 10, 14, 0, 0);

  static int getLinuxVersion() {
    if (!oracle.commons.context.Constants.IS_LINUX) {
      return -1;
    }
    String output;
    try {
      output = Utilities.runUtility("uname", Collections.singletonList("-r"), Utilities.getNoLoggingLogger());
    } catch (COM140 e) {
      return -1;
    }
    // The kernel release contains ".el<major>", e.g. "5.15.0-200.el9uek"
    Pattern versionPattern = Pattern.compile("\\.el(\\d+)");
    Matcher versionMatcher = versionPattern.matcher(output);
    if (versionMatcher.find()) {
      return Integer.parseInt(versionMatcher.group(1));
    } else {
      return -1;
    }
  }
}
