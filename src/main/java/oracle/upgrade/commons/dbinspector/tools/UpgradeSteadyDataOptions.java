/*
 * Factory that builds the upgrade-specific tasks used to gather steady data. Each getter combines
 * its arguments with the one UpgradeConfig given at construction and returns a tablespace,
 * component or parameters task. The state translator maps names through StateUtils using that same
 * config. Callers of the ISteadyDataOptions interface therefore receive Stage-typed tasks without
 * holding the config themselves.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import oracle.commons.pojo.ISteadyDataOptions;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeSteadyDataOptions implements ISteadyDataOptions<Stage> {

    private final UpgradeConfig uc;

    public UpgradeSteadyDataOptions(UpgradeConfig uc) {
        this.uc = uc;
    }


    @Override
    public TablespaceTask<?, ?> getTablespaceTask(Container container, ExecuteSql sql, Stage stage, Map<String, Map<String, Component>> components, Map<String, String> constants, List<RSInfo> rsInfos, UpgLogger logger) {
        // Only the tablespace task uses an upgrade subclass; the component and parameters tasks
        // are the generic classes with their type argument inferred.
        return new UpgradeTablespaceTask(container, sql, stage, uc, logger, components, constants, rsInfos);
    }

    @Override
    public ComponentTask<?> getComponentTask(Container container, ExecuteSql sql, Map<String, String> compInfo, Map<String, String> constants, UpgLogger logger) {
        return new ComponentTask<>(container, sql, uc, logger, compInfo, constants);
    }

    @Override
    public ParametersTask<?> getParametersTask(Container container, ResourceBundle params, ExecuteSql sql, Map<String, String> constants, Memparameter_record_t[] memParameters, UpgLogger logger) {
        return new ParametersTask<>(container, params, sql, logger, uc, constants, memParameters);
    }

    @Override
    public Function<String, Optional<String>> stateTranslater() {
        // The returned function captures this object's config and forwards each name to
        // StateUtils.translateName, so its Optional result is exactly what that method gives.
        return s -> StateUtils.translateName(uc, s);
    }
}
