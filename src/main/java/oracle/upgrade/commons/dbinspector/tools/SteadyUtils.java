/*
 * Static helpers for upgrade checks. They count PDBs and upgrade batches for a CDB, estimate extra
 * undo space from the object count, test whether SDO needs installing, split bracketed
 * bar-separated values and probe resource bundles. The SQL helpers run single-value queries
 * through ExecuteSql against a named container. The task factory methods fetch the
 * ISteadyDataOptions for the config from the boot options and delegate to it, so those options
 * decide which concrete task types are created.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.ISteadyDataOptions;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;

public class SteadyUtils {
  /**
   * Positions 0 to 7 name memory parameters, and MEM_PARAMETER_MAX_SIZE equals their count, 8.
   */
  public static final int DB_CACHE_SIZE = 0;
  public static final int JAVA_POOL_SIZE = 1;
  public static final int SHARED_POOL_SIZE = 2;
  public static final int LARGE_POOL_SIZE = 3;
  public static final int STREAMS_POOL_SIZE = 4;
  public static final int PGA_AGGREGATE_TARGET = 5;
  public static final int SGA_TARGET = 6;
  public static final int MEMORY_TARGET = 7;
  public static final int MEM_PARAMETER_MAX_SIZE = 8;

  private SteadyUtils() {
  }

  public static int get_npdbs(CommonConfig config) {
    if (!config.isCdb()) {
      /* Not a root.  So - return 0, npdbs should not
         be referenced if this is not a root */
      return 0;
    }
    // For a CDB the count is simply the size of the config's PDB list.
    return config.getPdbList().size();
  }

  public static int num_pdbs_upg_in_parallel(CommonConfig config, UpgLogger logger) {
    if (!config.isCdb()) {
      /* Not a root.    So - return 0, pdbs_para should not
         be referenced if this is not a root */
      return 0;
    }
    // For a CDB the parallel count comes from the boot options for this config.
    return BootSettings.getOptions().getNumOfPdbsToRun(config, logger);
  }

  public static int num_pdb_batches_upg(CommonConfig config, UpgLogger logger) {
    if (!config.isCdb()) {
      /* Not a root.    So - return 0, batches should not
         be referenced if this is not a root */
      return 0;
    }
    int pdbs_para = num_pdbs_upg_in_parallel(config, logger);
    // Rounds up so a partial last batch counts: 10 PDBs with 4 in parallel give 3 batches.
    return (get_npdbs(config) + pdbs_para - 1) / pdbs_para;
  }

  public static boolean containsKey(String key, ResourceBundle params) {
    try {
      // Presence is tested by looking the key up, so a value of any type counts as present; only
      // MissingResourceException means absent.
      params.getObject(key);
      return true;
    } catch (MissingResourceException e) {
      return false;
    }
  }

  public static List<String> cleanValues(String rawString) {
    // Removes every [ and ] wherever they occur, then splits on |, so [a|b] gives a and b. An
    // empty string gives one empty element. Arrays.asList returns a fixed-size list.
    return Arrays.asList(rawString.replaceAll("[\\[\\]]", "").split("\\|"));
  }

  public static long get_addl_undo_space(String conName, ExecuteSql sql) {
    int undo_space_rows = 75000;
    int undo_space_extra = 40;
    String query = "SELECT count(*) FROM sys.obj$;";
    // A null result is treated as zero objects, which yields 0 extra space.
    String cntList = sql.simpleQueryNoError(conName, query);
    int objCnt;
    if (cntList != null) {
      // A result that is not an integer makes parseInt throw NumberFormatException.
      objCnt = Integer.parseInt(cntList);
    } else {
      objCnt = 0;
    }

    // Uses integer division: 160000 objects give 160000 / 75000 = 2, times 40 = 80, and fewer than
    // 75000 objects give 0. The int result is widened to long only after the arithmetic.
    return (objCnt / undo_space_rows) * undo_space_extra;
  }

  public static boolean isSDOtoBeInstalled(CommonConfig config, ExecuteSql sql, UpgLogger logger, String conName) throws SQLException {
    // check for target >= 23 and installed components don't contain SDO

    if (Utilities.cmpVersions(config.getTargetVersion(), Version.V23, 0) < 0) {
      // Targets below 23 return false before any query runs.
      return false;
    }

    // rownum = 1 caps the count at 0 or 1, so the check below compares against exactly 1.
    String mdsysQuery = "select count(*) from dba_objects where owner = 'MDSYS' and rownum = 1; ";
    // decode turns an is_loaded result of 1 into 1 and anything else into 0.
    String sdoQuery = "select decode(dbms_registry.is_loaded('SDO'), 1, 1,0) from dual; ";

    try {
      String sdoObject = sql.simpleQuery(conName, mdsysQuery);
      String sdoInstalled = sql.simpleQuery(conName, sdoQuery);
      // Returns true only when MDSYS owns objects but the registry does not report SDO as loaded.
      if (sdoObject.trim().equals("1") &&
          sdoInstalled.trim().equals("0"))
        return true;
    } catch (SQLException e) {
      // The error is logged and then rethrown, so callers still see the failure.
      logger.error(e.getMessage());
      throw e;
    }
    return false;
  }

  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE>>
  TablespaceTask<?, ?> getTablespaceTask(CONFIG config,
                                         Container container,
                                         ExecuteSql sql,
                                         STAGE stage,
                                         UpgLogger logger,
                                         Map<String, Map<String, Component>> components,
                                         Map<String, String> constants,
                                         List<RSInfo> rsInfos) {
    // The options chosen for this config decide the concrete task. Arguments are reordered to the
    // options' signature, with the logger last.
    ISteadyDataOptions<STAGE> options = getSteadyDataOptions(config);
    return options.getTablespaceTask(container, sql, stage, components, constants, rsInfos, logger);
  }

  public static <CONFIG extends CommonConfig>
  ComponentTask<?> getComponentTask(CONFIG config,
                                    Container container,
                                    ExecuteSql sql,
                                    UpgLogger logger,
                                    Map<String, String> compInfo,
                                    Map<String, String> constants) {
    return getSteadyDataOptions(config).getComponentTask(container, sql, compInfo, constants, logger);
  }

  public static ParametersTask<?> getParametersTask(CommonConfig config,
                                                           Container container,
                                                           ResourceBundle params,
                                                           ExecuteSql sql,
                                                           UpgLogger logger,
                                                           Map<String, String> constants,
                                                           Memparameter_record_t[] memParameters) {
    return getSteadyDataOptions(config).getParametersTask(container, params, sql, constants, memParameters, logger);
  }

  public static Function<String, Optional<String>> stateTranslater(CommonConfig config) {
    return getSteadyDataOptions(config).stateTranslater();
  }

  private static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE>>
  ISteadyDataOptions<STAGE> getSteadyDataOptions(CONFIG config) {
    // The type parameters are inferred at each call, so callers get options typed to their own
    // stage enum.
    UtilityOptions<CONFIG, STAGE, ?> options = BootSettings.getOptions();
    return options.getSteadyDataOptions(config);
  }
}
