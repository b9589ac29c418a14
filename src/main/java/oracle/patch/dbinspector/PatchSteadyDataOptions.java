/*
 * Builds the tasks that gather a container's tablespace, component and parameter data. Each
 * factory method passes its container, SQL runner, logger and inputs straight to the task's
 * constructor, together with the one configuration given when this object is created. No state
 * changes after construction, so the same options object can build tasks for any number of
 * containers and stages.
 */
package oracle.patch.dbinspector;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import oracle.commons.pojo.ISteadyDataOptions;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.ComponentTask;
import oracle.upgrade.commons.dbinspector.tools.Memparameter_record_t;
import oracle.upgrade.commons.dbinspector.tools.ParametersTask;
import oracle.upgrade.commons.dbinspector.tools.TablespaceTask;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;

/**
 * Builds the tasks that gather the steady data of a patch job's database, bound to the job's
 * {@link PatchConfig}. Patching keeps the container names, so no name is translated.
 */
public class PatchSteadyDataOptions implements ISteadyDataOptions<PatchStage> {

  /**
   * Shared by every task built here; set once in the constructor.
   */
  private final PatchConfig config;

  public PatchSteadyDataOptions(PatchConfig config) {
    this.config = config;
  }

  @Override
  public TablespaceTask<?, ?> getTablespaceTask(Container container, ExecuteSql sql, PatchStage stage,
      Map<String, Map<String, Component>> components, Map<String, String> constants, List<RSInfo> rsInfos,
      UpgLogger logger) {
    // The empty braces create an anonymous subclass with no overrides, typed to PatchConfig and
    // PatchStage, so the task runs exactly as the base class defines.
    return new TablespaceTask<PatchConfig, PatchStage>(container, sql, stage, config, logger, components,
        constants, rsInfos) {
    };
  }

  @Override
  public ComponentTask<?> getComponentTask(Container container, ExecuteSql sql, Map<String, String> compInfo,
      Map<String, String> constants, UpgLogger logger) {
    return new ComponentTask<>(container, sql, config, logger, compInfo, constants);
  }

  @Override
  public ParametersTask<?> getParametersTask(Container container, ResourceBundle params, ExecuteSql sql,
      Map<String, String> constants, Memparameter_record_t[] memParameters, UpgLogger logger) {
    return new ParametersTask<>(container, params, sql, logger, config, constants, memParameters);
  }

  @Override
  public Function<String, Optional<String>> stateTranslater() {
    // The returned function ignores its argument: "PDB1", "CDB$ROOT" or any other name yields
    // Optional.empty().
    return conName -> Optional.empty();
  }
}
