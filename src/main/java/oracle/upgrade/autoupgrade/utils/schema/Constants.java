/*
 * Shared constants for upgrade and patch runs: wait limits in milliseconds, thread counts, tool
 * and file names, SQL command templates, an error-line pattern and language resource paths.
 */
package oracle.upgrade.autoupgrade.utils.schema;

public final class Constants
{
  /**
   * Uses the qualified name to read MINUTE_IN_MILLI_SEC, which is declared later. As a
   * compile-time constant it is already 60000 here, so this value is 900000 ms and the next one is
   * 180000 ms.
   */
  public static final long MAXUPG_WAITTIME = 15 * Constants.MINUTE_IN_MILLI_SEC;
  public static final long MAXPATCH_WAITTIME = 3 * Constants.MINUTE_IN_MILLI_SEC;
  public static final int MAXUPG_LOGS = 8;
  public static final int MINUTE_IN_MILLI_SEC = 60000;
  public static final String contextFilePrefix = "ctx_move_text_file_list_";
  public static final String ABORT_FILE = "catctl_abort.txt";
  public static final String CATCTL_PL = "catctl.pl";
  public static final String DATAPATCH_CMD = "sqlpatch";
  public static final String OPATCH_CMD = "opatch";
  public static final String OPATCH_INVNAME = "inventory.xml";
  public static final String DP_LOG_FILES = "datapatchlogfiles";
  public static final String JSON_REPORT_FILE = "datapatch_summary.log";
  public static final String JSON_SUMMARY_FILE = "datapatchsummary";
  public static final String JSON_PROGRESS_FILE = "datapatchprogress";
  public static final String DATAPATCH_AUTOUPGRADE_FILE = "autoupgrade";
  public static final int DEFAULT_PDB_THREADS = 2;
  public static final int DEFAULT_ROOT_THREADS = 8;
  public static final int MIN_UPGRADE_THREADS = 2;
  public static final int MAX_UPGRADE_THREADS = 8;
  /**
   * 60000 ms is one minute; the dispatcher limit below is 90000 ms, a minute and a half.
   */
  public static final long MAX_WAIT_FOR_UPGRADE_ABORT = 60000;
  public static final long MAX_WAIT_FOR_DISPATCHER_ABORT = 90000;
  public static final long MAX_UPG_SLEEP = 5000;
  public static final long DEFAULTMAXPHASES = 100;
  public static final String DB_PROGRESS_FILE = "progress.json";
  public static final String DB_STATUS_FILE = "status.json";
  public static final String FINISHED="100%";
  public static final String REMAINING="0%";
  /**
   * Takes four values through String.format: the pluggable database name, placed inside double
   * quotes, and then three trailing clauses in order.
   */
  public static final String MODIFY_PLUGGABLE_DB_WITH_EXTRA_PARAM = "alter pluggable database \"%s\" %s %s %s;";
  public static final String STARTUP = "startup";
  public static final String STARTUP_WITH_PFILE = "startup pfile='%s';";
  public static final String STARTUP_MOUNT = "startup mount";
  public static final String ALTER_DATABASE_RO = "alter database open read only;";
  /**
   * The ^ applies to every alternative, so only lines that begin with ORA- (optionally after one
   * dot), PLS-, Warning or SP2- match. An ORA- later in a line does not match.
   */
  public static final String REAL_ERRORS = "^(\\.?ORA-|PLS-|Warning|SP2-)";
  public static final String AUTOUPGRADE_LANG_TEXT = "/resources/autoupgrade/lang/text";
  public static final String AUTOUPGRADE_CUSTOMER_LANG_TEXT = "/resources/autoupgrade/lang/text_cust";
  public static final String AUTOUPGRADE_ERROR_MANAGEMENT_LANG_TEXT = "/resources/autoupgrade/error_mgtm/errors";

  private Constants()
  {
  }

  public enum FileType
  {
    LOG(".log"),
    SQL(".sql"),
    XML(".xml");
    private final String extension;

    FileType(final String extension)
    {
      this.extension = extension;
    }

    /**
     * Returns the extension, so concatenating a FileType gives, for example, "report" + LOG =
     * "report.log".
     */
    @Override
    public String toString()
    {
      return extension;
    }

  }

}
