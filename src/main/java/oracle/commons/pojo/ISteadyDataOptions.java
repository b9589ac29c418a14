/*
 * Acts as a factory for per-container inspection tasks covering tablespaces, components and
 * parameters. Each task is built from the container, a SQL executor, mapping tables and a logger.
 * A further method gives a function that translates state strings.
 */
package oracle.commons.pojo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.dbinspector.tools.ComponentTask;
import oracle.upgrade.commons.dbinspector.tools.Memparameter_record_t;
import oracle.upgrade.commons.dbinspector.tools.ParametersTask;
import oracle.upgrade.commons.dbinspector.tools.TablespaceTask;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;

public interface ISteadyDataOptions<STAGE extends Enum<STAGE>> {

  /**
   * Only the tablespace task also takes the stage and an exclusion list of RSInfo entries.
   */
  TablespaceTask<?, ?> getTablespaceTask(Container container, ExecuteSql executeSql, STAGE stage, Map<String, Map<String, Component>> componentTypes, Map<String, String> rsMappings, List<RSInfo> excludeList, UpgLogger upgLogger);
  ComponentTask<?> getComponentTask(Container container, ExecuteSql executeSql, Map<String, String> componentTypes, Map<String, String> rsMappings, UpgLogger upgLogger);
  ParametersTask<?> getParametersTask(Container container, ResourceBundle paramInfo, ExecuteSql executeSql, Map<String, String> parameters, Memparameter_record_t[] paramList, UpgLogger upgLogger);
  /**
   * Gives a function rather than a value, so callers can apply it to each state string.
   */
  Function<String, Optional<String>> stateTranslater();
}
