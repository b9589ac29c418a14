/*
 * Holds program-wide constants as static fields of a class that is never instantiated: separators
 * and tokens, date patterns, size units, SQL statement text, regular expressions and host flags.
 * Many values are computed once when the class is first loaded, from system properties,
 * environment variables and the runtime, so they reflect the JVM's state at start and are never
 * refreshed. Static fields initialize in textual order, which is why OS_NAME comes before the IS_*
 * flags and IS_WINDOWS comes before the values that branch on it. The static block near the end
 * fills the release-update start table during that same load.
 */
package oracle.commons.context;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.helpers.BasicUtilities;

public final class Constants {

  /**
   * Status codes follow the usual process exit convention: 0 for success, 1 for error.
   */
  public static final int ERROR = 1;
  public static final int SUCCESS = 0;
  public static final String DATE_FORMAT_YMD = "yyyy.MM.dd";
  /**
   * The three *_LSJ patterns produce the time shapes that LSJ_PATTERN accepts in its time column;
   * for example, MMM-dd HH:mm:ss gives a three-letter month in an English locale, a hyphen, the
   * day, a space and the time.
   */
  public static final String DATE_FORMAT_DAY_LSJ = "MMM-dd HH:mm";
  public static final String DATE_FORMAT_TIME_LSJ = "HH:mm:ss";
  public static final String DATE_FORMAT_SECONDS_LSJ = "MMM-dd HH:mm:ss";
  public static final String DATE_FORMAT_SECONDS = "yy/MM/dd HH:mm:ss";
  public static final String DATE_FORMAT_BUILD = "yyyy/MM/dd HH:mm:ss Z";
  public static final String DATE_FORMAT_START_TIME = "dd/MM/yyyy HH:mm:ss";

  // ==================================================
  // 1. Dimensional Constants
  // ==================================================
  // @formatter:off
  /* Byte to KB, MB, GB, TB conversions*/
  public static long c_kb = 1024;
  /**
   * Each unit is 1024 times the previous one, so c_mb = 1,048,576, c_gb = 1,073,741,824 and c_tb =
   * 1,099,511,627,776, which still fits in a long. The fields are not final, so the chain is
   * evaluated once at load and a later assignment to c_kb does not change the others.
   */
  public static long c_mb =    1024*c_kb;
  public static long c_gb =    1024*c_mb;
  public static long c_tb =    1024*c_gb;
  /**
   * These minimums are derived from c_kb: 500 * 1024 = 512,000, 400 * 1024 = 409,600 and 200 *
   * 1024 = 204,800.
   */
  public static long c_sysaux_minsz_kb = c_kb * 500;
  public static long c_undo_minsz_kb   = c_kb * 400;
  public static long c_temp_minsz_kb   = c_kb * 200;

  public static final String MAX_LONG = "32000";

  /* Max Number of cores. If a server has more hw threads than 2^31 this may break */
  public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();

  // @formatter:on

  // ==================================================
  // 2. BASIC string Constants used through the tool.
  // ==================================================

  public static final String NOT_DEFINED = "N/A";
  public static final String SEMI_COLON = ";";
  public static final String COLON = ":";
  public static final String SPACE = " ";
  public static final String SINGLE_QUOTE = "'";
  public static final String DOUBLE_QUOTE = "\"";
  public static final String COMMA = ",";
  public static final String ASTERICKS = "*";
  public static final String HASHTAG = "#";
  public static final String EQUAL = "=";
  public static final String PIPE = "|";
  public static final String CURLY_O = "{";
  public static final String CURLY_C = "}";
  public static final String DOT = ".";
  public static final String UNDERSCORE = "_";
  public static final String BACKSLASH = "\\";
  /**
   * This is the platform line separator, so text joined with it differs between Windows and other
   * systems, unlike the SQL strings below that end in a fixed \n.
   */
  public static final String NEW_LINE = System.lineSeparator();
  public static final String CLUSTER_CMD_CLASS = "oracle.ops.mgmt.cluster.ClusterCmd";
  public static final String FILE_SEP = File.separator;
  /**
   * File.pathSeparator separates entries of a path list (':' or ';'), not directory names;
   * FILE_SEP is the directory separator.
   */
  public static final String DIR_SEP = File.pathSeparator;
  public static final String TAB = "\t";
  public static final String QUERY_DELIMITER =  ":_:";

  // ==================================================
  // 3. System Environment Constants
  // ==================================================

  public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
  /**
   * Both OS values are lower-cased once, so the IS_* checks below can use contains with lowercase
   * fragments.
   */
  public static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();
  public static final String JAVA_VM_ARCH = System.getProperty("sun.arch.data.model");
  public static final Version NONE = null;
  /**
   * These properties are read once at class load, so later System.setProperty calls do not change
   * them.
   */
  public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
  public static final String USER_DIR = System.getProperty("user.dir");
  public static final String USERNAME = System.getProperty("user.name");

  // ==================================================
  // 4. Special RAC checked values
  // ==================================================

  public static final String SERVICES_ALL = "services=all";

  // ==================================================
  // 5. Special Strings Constants
  // ==================================================
  public enum WindowsUsers {
    Administrator, SYSTEM
  }

  public enum WindowsGroups {
    Administrators, ORA_DBA
  }
  public static final String EMPTY = "";
  public static final String LEFT_BRACKET = "[";
  public static final String RIGHT_BRACKET = "]";


  // DB Constants with special characters
  public static final String TABLE_BEGIN = "TT" + Constants.LEFT_BRACKET;
  public static final String TABLE_END = Constants.RIGHT_BRACKET;
  /**
   * TABLE_BEGIN and TABLE_END wrap a name as TT[name]. COL_DELIMITER and QUERY_DELIMITER contain
   * no regex metacharacters, so String.split can take them as they are.
   */
  public static final String COL_DELIMITER = "_AUCOLAU_";

  public static final String DOTTXT = DOT + "txt";
  public static final String OUTPUT_UNDERSCORE = "output" + UNDERSCORE;
  public static final String ERROR_UNDERSCORE = "error" + UNDERSCORE;

  // ==================================================
  // 6. DB LogMiner
  // ==================================================

  public static final String ARCHIVELOG = "ARCHIVELOG";

  // ==================================================
  // 7. Booleans
  // ==================================================

  public static final boolean IS_WINDOWS = OS_NAME.contains("windows");
  /**
   * The flags test substrings of the lower-cased OS name: IS_LINUX matches any name containing
   * nux, IS_HPUX accepts both hpux spellings, and IS_ZOS is the only one that looks at the
   * architecture (s390x) rather than the name.
   */
  public static final boolean IS_SOLARIS = OS_NAME.contains("sunos");
  public static final boolean IS_AIX = OS_NAME.contains("aix");
  public static final boolean IS_HPUX = OS_NAME.contains("hpux") || OS_NAME.contains("hp-ux");
  public static final boolean IS_ZOS = OS_ARCH.contains("s390x");
  public static final boolean IS_LINUX = OS_NAME.contains("nux");

  // ==================================================
  // 8. Paths
  // ==================================================


  // ASM always uses '/' regardless of AIX or Windows dirsep.
  public static final String ASM_FILE_SEP = "/";
  /**
   * BasicUtilities.getWindowsCmd is called once during class initialization on every platform, not
   * only when IS_WINDOWS is true.
   */
  public static final String WINDOWS_CMD_PTH = BasicUtilities.getWindowsCmd();

  public static final Path WINDOWS_SYSTEM_DIR = Paths.get("%windir%", "System32");

  /**
   * /C makes the Windows command interpreter run the command that follows and then exit.
   */
  public static final String WINDOWS_CMD_PAR = "/C";
  public static final String DBS_POSIX = FILE_SEP + "dbs";
  public static final String DBS_WINDOWS = FILE_SEP + "database";
  /**
   * This depends on IS_WINDOWS being initialized above. It yields \database on Windows and /dbs
   * elsewhere, each already prefixed with the platform separator.
   */
  public static final String pfileForTZUpgPath = IS_WINDOWS ? DBS_WINDOWS : DBS_POSIX;
  public static final String POSTUPG_CLEANUP_FILE = "catpostdbcdriver.sql";

  public static final int START_VERSION_FOR_2_DIGIT_COMPARISON = 18;

  public static final String PREUPGRADE = "preupgrade";

  // ==================================================
  // 9. Extensions
  // ==================================================

  public static final String WINDOWS_EXE = ".exe";
  public static final String WINDOWS_BAT = ".bat";
  public static final String WINDOWS_CMD = ".cmd";

  /**
   * Append this to an executable base name: with IS_WINDOWS, tool becomes tool.exe; elsewhere the
   * name stays unchanged.
   */
  public static final String OPTIONAL_WINDOWS_EXE_EXTENSION = IS_WINDOWS ? WINDOWS_EXE : "";

  /**
   * The pattern matches whole file names that end in one of the listed lowercase extensions. The
   * match is case-sensitive, so a.dll matches and A.DLL does not.
   */
  public static final String REGEX_WINDOWS_EXTENSION =
      "^.*\\.(dll|exe|bat|dat|pl|ini|dbl|bin|pm|sig|cl|cmd|sym|exp|lib|db|key|tlb|bmp)$";

  /**
   * Because the pattern is anchored at the end, replaceFirst with an empty replacement strips
   * exactly one trailing slash: a/b/ becomes a/b, and a/b// becomes a/b/.
   */
  public static final String REGEX_LAST_FILE_SEP = "/$";

  public static final String fullDateFormat = "yyyy-MM-dd HH:mm:ss";
  public static final String PDBSEED = "PDB$SEED";
  public static final String CDBROOT = "CDB$ROOT";
  /**
   * This instance is built once at class load through Container.newContainer, with the same
   * CDB$ROOT name as CDBROOT and N/A as in NOT_DEFINED; every user shares it.
   */
  public static final Container CDBROOT_CONTAINER =
      Container.newContainer("1" , "0", "0", "CDB$ROOT", false, false, false, "N/A", false,  false, "1");


  /**
   * The private constructor keeps this holder of static members from being instantiated.
   */
  private Constants() {}

  /**
   * Statements ending in ;\n can be appended back to back into one script text. Those ending in a
   * bare semicolon need a separator when they are combined.
   */
  public static final String SET_CONTAINER_TO_PDB_SEED =
      "alter session set container=PDB$SEED;\n";
  public static final String ORACLE_SCRIPT_ON =
      "alter session set \"_oracle_script\"=true;\n";
  public static final String ORACLE_SCRIPT_OFF =
      "alter session set \"_oracle_script\"=false;\n";
  public static final String CLOSE_PDB =
      "alter pluggable database close immediate force instances=all;\n";
  /**
   * Unlike CLOSE_PDB, this form names PDB$SEED explicitly and omits force.
   */
  public static final String CLOSE_PDB_12101 =
      "alter pluggable database PDB$SEED close immediate instances=all;\n";
  public static final String OPEN_PDB_RW =
      "alter pluggable database open read write instances=all;\n";
  public static final String OPEN_PDBSEED_RO =
      "alter pluggable database PDB$SEED open read only instances=all;\n";
  /**
   * The query yields a single count, which is zero when no recovery destination row has a name.
   */
  public static final String RECOVERY_FILE_DEST =
      "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";

  /**
   * upper(name) makes the parameter name comparison case-insensitive, and the value comes back in
   * a column aliased bytes.
   */
  public static final String RECOVERY_FILE_DEST_SIZE =
      "select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';";
  public static final String OPEN_PLUGGABLE_SEED =
      "alter pluggable database PDB$SEED open read only;";
  public static final String SET_NLS_SORT =
      "ALTER SESSION SET NLS_SORT=BINARY;\n";
  public static final String SHUTDOWN_IMMEDIATE = "shutdown immediate";
  public static final String ALTER_DATABASE_OPEN = "alter database open;";

  public static final String CATCTL_ORA = "catctl.ora";

  /**
   * Inside the brackets, $-: is a character range, so the class also accepts the punctuation
   * between those characters, such as comma, hyphen, dot and slash. The pattern needs at least two
   * such characters in total.
   */
  public static final String IGNORE_ERRORS_REGEXP =
      "([a-zA-Z0-9$-:>]+(,?[a-zA-Z0-9$-:>])+)";
  public static final String IGNORE_ERRTAG = "ignore_errors";
  /**
   * Because the digit group repeats, group 2 keeps only the last digit: for -p 12, group 1 is -p
   * 12 and group 2 is 2.
   */
  public static final String CATCTL_OPTIONS_REGEXP = "(-p\\s*([0-9])+)";

  public static final String SYSTEM_TBS = "SYSTEM";
  public static final String SYSAUX_TBS = "SYSAUX";
  public static final String YES = "YES";
  public static final String NO = "NO";
  public static final String RESTORE = "RESTORE";

  public static final String ACTION_START = "STARTED";
  public static final String ACTION_END = "FINISHED";
  public static final String OK = "Ok";
  public static final String WAITING = "WAITING";
  public static final String RELEASED = "RELEASED";

  public static final String err = ".ERROR";
  public static final String cse = ".CAUSE";
  public static final String actn = ".ACTION";

  public static final String COMMON_LANG_TEXT = "/resources/commons/lang/text";
  public static final String COMMON_CUSTOMER_LANG_TEXT = "/resources/commons/lang/text_cust";
  public static final long C_UNKNOWN_NUMBER = -1;
  public static final String C_UNKNOWN_STRING = "UNKNOWN";
  /**
   * final applies only to the reference. The ArrayList itself accepts add and remove, and any
   * change is seen by every user.
   */
  public static final ArrayList<String> DESUPPORTED_SERVER_COMPONENTS = new ArrayList<String>(
      Arrays.asList("AMD", "APEX", "EXF", "RUL")
  );

  /**
   * The match is case-insensitive, so ifile = x and IFILE=x both match. With matches() the line
   * must start with IFILE; with find() it can appear anywhere.
   */
  public static final Pattern IFILES_PATTERN = Pattern.compile("IFILE(\\s)*=.*", Pattern.CASE_INSENSITIVE);
  public static final int IFILE_MAX_LIMIT = 10;

  public static final String GLOBAL_PARAM_PREFIX = "global";

  public static final String LOCALHOST = "localhost";

  /**
   * This String value could be used for startTime. Set current time/NOW.
   */
  public static final String STARTTIME_NOW = "NOW";

  /**
   * System.getenv returns null for an unset variable, so each of these may be null, and none is
   * re-read after class load.
   */
  public static final String ORACLE_HOME_ENV = System.getenv("ORACLE_HOME");
  public static final String ORACLE_SID_ENV = System.getenv("ORACLE_SID");
  public static final String TNS_ADMIN_ENV = System.getenv("TNS_ADMIN");
  public static final String ORACLE_TARGET_HOME_ENV = System.getenv("ORACLE_TARGET_HOME");
  public static final String ORACLE_TARGET_VERSION_ENV = System.getenv("ORACLE_TARGET_VERSION");
  public static final String HTTPS_PROXY_ENV = System.getenv("https_proxy");

  public static final String APPLY_PREFIX = "apply";
  public static final String ROLLBACK_PREFIX = "rollback";

  public static final String AUTOPATCHLOGNAME = "autoupgrade";

  public static final boolean OPEN_IN_UPGRADE_MODE = true;
  public static final boolean OPEN_IN_NORMAL_MODE = false;
  public static final boolean OPEN_PDBS = true;
  public static final boolean OPEN_ROOT_ONLY = false;


  public static final String ORACLE_SCRIPT_TRUE = "alter session set \"_oracle_script\" = true;";
  public static final String ORACLE_SCRIPT_FALSE = "alter session set \"_oracle_script\" = false;";
  /**
   * String.format fills the quoted name and then two words; for example, PDB1, open, read write
   * gives alter pluggable database "PDB1" open read write;
   */
  public static final String MODIFY_PLUGGABLE_DB = "alter pluggable database \"%s\" %s %s;";

  /**
   * The pattern parses one pipe-delimited table row. Group 1 is a number of at least three digits,
   * groups 2 to 5 are word columns that may be empty, and group 6 is a time with an optional
   * Mon-dd prefix and optional seconds. Group 9 is either empty or up to three '!' followed by Ns
   * ago, with N in group 10, and group 11 is the trimmed last column. For example, | 100 |A|B|C|D|
   * 12:01:02 | 5s ago | msg | gives 100, 12:01:02, 5 and msg.
   */
  public static final Pattern LSJ_PATTERN = Pattern.compile(
      "^\\|\\s*(\\d{3,})\\s*\\|\\s*(\\w*)\\s*\\|\\s*(\\w*)\\s*\\|\\s*(\\w*)\\s*\\|\\s*(\\w*)\\s*\\|"
          + "\\s*((\\w{3}-\\d{2} )?\\d{2}:\\d{2}(:\\d{2})?)\\s*\\|\\s*(!{0,3}(\\d+)s ago|)\\s*\\|\\s*(.*?)\\s*\\|$"
      );

  public static final String NO_HINT = "NO_HINT";

  public static final String UTLPRP_PATH = "$ORACLE_HOME/rdbms/admin/utlrp.sql";
  public static final String UTLPRPOM_PATH = "$ORACLE_HOME/rdbms/admin/utlprpom.sql";

  public static final String UTLPRP_SQL = "utlprp.sql";
  public static final String UTLPRPOM_SQL = "utlprpom.sql";

  public static final String UTLPRPOM = "common/sql/utlprpom.sql";

  /**
   * The lines are joined with the platform separator and have no trailing semicolon. The query
   * returns names of users that are schemas registered under namespace SERVER, or users with type#
   * 1 and bit 256 of spare1 set.
   */
  public static final String ORACLE_MAINTAINED_USER_EXECUTE_SQL = String.join(Constants.NEW_LINE,
      "SELECT name FROM sys.user$ WHERE user# in (",
      "  SELECT schema# FROM sys.registry$",
      "     WHERE namespace = 'SERVER'",
      "  UNION",
      "  SELECT schema# FROM sys.registry$schemas",
      "     WHERE namespace ='SERVER'",
      "  UNION",
      "  SELECT user# FROM sys.user$",
      "     WHERE type#=1 AND bitand(spare1,256)=256)");
  /**
   * String.format places the path inside single quotes, giving startup mount pfile='/x/init.ora';
   */
  public static final String STARTUP_MOUNT_WITH_PFILE = "startup mount pfile='%s';";
  public static final String STARTUP_MOUNT_WITHOUT_PFILE = "startup mount;";

  public static final String DEFAULT_OPATCH_PRODUCTION_VERSION = "12.2.0.1.46";

  public static final String RU_TEXT_ABSTRACT = "DATABASE RELEASE UPDATE";
  public static final String WINDOWS_DBBP_TEXT_ABSTRACT = "WINDOWS DATABASE BUNDLE PATCH";
  public static final Pattern RU_DESCRITPION_PATTERN = Pattern.compile(
      String.format("^(%s|%s)[ :]+([\\d.]+)( |\\(|\\)|\\d*|goldimage|gold image)*$", RU_TEXT_ABSTRACT, WINDOWS_DBBP_TEXT_ABSTRACT),
      Pattern.CASE_INSENSITIVE
  );

  public static final String MRP_TEXT_ABSTRACT = "DATABASE MRP";
  public static final String GI_TEXT_ABSTRACT = "GI RELEASE UPDATE";

  /**
   * The lookbehind and lookahead keep the braces out of the match, so {abc} yields abc. Empty
   * braces yield no match.
   */
  public static final String REGEX_FIND_BTW_CB = "(?<=\\{)([^\\}]+)(?=\\})";
  /**
   * Only the first character is checked: find() accepts text starting with a lowercase letter,
   * digit or hyphen, while matches() accepts only a single such character.
   */
  public static final String REGEX_ALPHANUMERIC = "^[a-z0-9-]";

  public static final String LWC_GLOBAL_NAME = "current_jobs";

  /**
   * This is an immutable pair: both fields are final, and LocalDateTime is itself immutable.
   */
  public static class RuStartValues {
    public final int originalDotVersion;
    public final LocalDateTime originalDotVersionDate;

    public RuStartValues(int originalDotVersion, LocalDateTime originalDotVersionDate) {
      this.originalDotVersion = originalDotVersion;
      this.originalDotVersionDate = originalDotVersionDate;
    }
  }

  //here are start values for RU
  public static final Map<Integer, RuStartValues> RU_VERSION_MAP_START = new HashMap<>();

  static {
    // The keys are the major releases 19, 21 and 23, so get on any other key, such as 26, returns
    // null. The HashMap sits behind a final reference and can still be modified.
    RU_VERSION_MAP_START.put(19, new RuStartValues(3, LocalDateTime.of(2019, 4, 16, 0, 0)));
    RU_VERSION_MAP_START.put(21, new RuStartValues(4, LocalDateTime.of(2021, 10, 19, 0, 0)));
    RU_VERSION_MAP_START.put(23, new RuStartValues(5, LocalDateTime.of(2024, 7, 16, 0, 0)));

  }

  /**
   * RSA and SHA-256 are standard JCA algorithm names, accepted by KeyPairGenerator.getInstance and
   * MessageDigest.getInstance respectively.
   */
  public static final int DEFAULT_KEY_SIZE = 4096;
  public static final String RSA = "RSA";
  public static final String SHA_256 = "SHA-256";

  /**
   * The pattern accepts N/A or wait in any case, or a run of digits. WAIT and 30 match, while -1
   * and the empty string do not.
   */
  public static final Pattern DRAIN_TIMEOUT_PATTERN = Pattern.compile("^(N/A|wait|\\d+)$", Pattern.CASE_INSENSITIVE);

}
