/*
 * Watches whether one container's count of sys.obj$ rows with status 4, 5 or 6 keeps falling
 * between polls. lastObjCount holds the lowest count seen and starts at Long.MAX_VALUE, so the
 * first successful count always counts as progress. initialize seeds the baseline from a live
 * count, and reset clears it. A failed or unparsable count gives an empty Optional, and hasProgess
 * then reports no progress.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

public class UtlrpProgressMonitor
{
  private final Language lang;
  private final ExecuteSql sql;
  private final String conName;
  private final UpgLogger logger;
  /**
   * Lowest count recorded so far; Long.MAX_VALUE means there is no baseline yet.
   */
  private long lastObjCount;

  public UtlrpProgressMonitor(ExecuteSql sql, String conName, UpgLogger logger)
  {
    this.lang = Language.getInstance();
    this.lastObjCount = Long.MAX_VALUE;
    this.sql = sql;
    this.conName = conName;
    this.logger = logger;
  }

  public boolean hasProgess()
  {
    logger.info(this.lang.entxt("UPM_MSG1", new Object[] { this.conName}));
    Optional<Long> currentObjCount = this.getInvalidObjCount();
    // Progress needs a strictly lower count. Example: last 120 and current 120 gives false;
    // current 95 gives true and stores 95. An empty count also gives false and leaves the baseline
    // as it was.
    if (currentObjCount.isPresent() && currentObjCount.get() < this.lastObjCount)
    {
      this.lastObjCount = currentObjCount.get().longValue();
      return true;
    }
    else
    {
      return false;
    }
  }

  private Optional<Long> getInvalidObjCount()
  {
    String objQuery = "SELECT COUNT(*) FROM sys.obj$ WHERE status IN (4, 5, 6);";

    try
    {
      // Takes the first element of the query result as text and parses it below. A parse failure
      // lands in the generic Exception handler and is logged as a warning.
      String objCount = (String) this.sql.quickSQL(this.conName, "SELECT COUNT(*) FROM sys.obj$ WHERE status IN (4, 5, 6);").get(0);
      logger.info(this.lang.entxt("UPM_MSG2", new Object[] { objCount, this.conName}));
      return Optional.of(Long.parseLong(objCount));
    }
    catch (SQLException e)
    {
      this.logger.infoBoth("INVALID_OBJECT_COUNT_UNKNOWN", new Object[0]);
    }
    catch (Exception e)
    {
      this.logger.warnBoth(e, "INVALID_OBJECT_COUNT_UNKNOWN", new Object[0]);
    }

    return Optional.empty();
  }

  public void initialize()
  {
    // The next hasProgess call must then see a drop below the current count. If the query fails,
    // the baseline falls back to MAX_VALUE.
    this.lastObjCount = this.getInvalidObjCount().orElse(Long.MAX_VALUE);
  }

  public void reset()
  {
    this.lastObjCount = Long.MAX_VALUE;
  }

  public long getLastObjCount()
  {
    return this.lastObjCount;
  }
}
