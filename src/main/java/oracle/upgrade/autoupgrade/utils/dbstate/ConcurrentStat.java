/*
 * Records the CONCURRENT statistics preference of each container of a job, switches it off on the
 * source, and writes the recorded value back on the target. The constructor reads the live value
 * only in the DRAIN stage and stores it in the job's per-container cache. It also stores the value
 * under the container's translated future name when that name differs. In every stage it then
 * loads the values from that cache into a map, so later stages use what DRAIN stored. The fix and
 * reset passes skip containers whose value is OFF or FALSE.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class ConcurrentStat extends DBStateItem {

  /**
   * Maps each container name to its upper-cased CONCURRENT value as captured at DRAIN.
   */
  private final Map<String, String> concurrentStats = new HashMap<>();
  private final String dbName;

  ConcurrentStat(final int jobid, final UpgradeConfig upgcfg, final UpgLogger logger) {
    super(jobid, upgcfg, logger);
    dbName = upgcfg.getDbName();
    final ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
    final Stage currentStage = getJob().getStage();
    for(final String conName : StateUtils.ucToConNames(upgcfg, currentStage)) {
      if(currentStage == Stage.DRAIN) {
        final String currentValue = getConcurrentValue(source, conName);
        saveToConName(conName, ContextValues.concurrent_stats, currentValue);
        // A copy is kept under the future name so that a lookup by the name the container has
        // after translation finds the same value.
        StateUtils.translateName(upgcfg, conName.toUpperCase())
            .filter(futureConName -> !futureConName.equals(conName))
            .ifPresent(futureConName -> saveToConName(futureConName, ContextValues.concurrent_stats, currentValue));
      }
      final Optional<String> currentValueO = getFromConName(conName, ContextValues.concurrent_stats);
      // Throws IllegalArgumentException with the container name when the cache holds no value for
      // it, for example when no DRAIN-stage save was made for that container.
      final String currentValue = currentValueO.orElseThrow(() -> new IllegalArgumentException(conName));
      concurrentStats.put(conName, currentValue);
    }
  }

  @Override
  boolean fixStateOnSource() {
    return fixConcurrentValue();
  }

  @Override
  boolean resetStateOnTarget() {
    return resetConcurrentValue();
  }

  private String getConcurrentValue(final ExecuteSql db, final String conName) {
    final String displayConName = conName != null ? conName : "";
    logger.info(lang.entxt("DBS_CONCURRENT_GET", dbName, displayConName));
    String concurrentValue = db
        .simpleQueryNoError(conName, "SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) FROM sys.dual;");
    // A failed read becomes an empty string with a warning. Because an empty string is neither OFF
    // nor FALSE, the fix pass still sets OFF for that container, and the reset pass later writes
    // '' back.
    if(concurrentValue == null) {
      concurrentValue = "";
      logger.warn(lang.entxt("DBS_CONCURRENT_PREF_ERR", dbName, displayConName));
    }
    logger.info(lang.entxt("DBS_CONCURRENT_PREF", dbName, displayConName, concurrentValue));
    return concurrentValue;
  }

  private boolean setConcurrentValue(final String newValue, final ExecuteSql sql, final String conName) {
    final String displayConName = conName != null ? conName : "";
    try {
      logger.info(lang.entxt("DBS_CONCURRENT_SET", dbName, displayConName, newValue));
      // The value is placed into the statement text, and a SQLException turns into a false result
      // instead of being thrown.
      sql.quickSQL(conName, "EXEC DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT', '" + newValue + "');");
      return true;
    } catch(SQLException e) {
      logger.warn(lang.entxt("DBS_CONCURRENT_SET_ERR", newValue, dbName, displayConName));
      return false;
    }
  }

  private boolean fixConcurrentValue() {
    final ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
    boolean fixOK = true;
    for(final String conName : concurrentStats.keySet()) {
      logger.info(lang.entxt("DBS_FIX_CONCURRENT", conName));
      final String currentValue = concurrentStats.get(conName);
      if(Arrays.asList("OFF", "FALSE").contains(currentValue)) {
        logger.info(lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, currentValue));
        continue;
      }
      // The call comes before "&& fixOK" so every container is still tried after an earlier
      // failure. A container name is passed only for a CDB container other than CDB$ROOT;
      // otherwise null is passed.
      fixOK = setConcurrentValue(
          "OFF",
          source,
          upgcfg.isCdb() && !conName.equals("CDB$ROOT") ? conName : null) && fixOK;
    }
    return fixOK;
  }

  private boolean resetConcurrentValue() {
    final ExecuteSql target = ExecuteSql.execFromTarget(logger, upgcfg);
    boolean resetOK = true;
    for(final Map.Entry<String, String> entry : concurrentStats.entrySet()) {
      final String conName = entry.getKey();
      logger.info(lang.entxt("DBS_RESET_CONCURRENT", conName));
      final String originalValue = entry.getValue();
      if(Arrays.asList("OFF", "FALSE").contains(originalValue)) {
        logger.info(lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, originalValue));
        continue;
      }
      // Same pattern as the fix pass, but on the target, and it writes back the value captured at
      // DRAIN.
      resetOK = setConcurrentValue(
          originalValue,
          target,
          upgcfg.isCdb() && !conName.equals("CDB$ROOT") ? conName : null) && resetOK;
    }
    return resetOK;
  }
}
