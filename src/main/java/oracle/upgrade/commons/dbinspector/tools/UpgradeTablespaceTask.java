/*
 * Binds the generic TablespaceTask to UpgradeConfig and Stage and adds no behaviour of its own.
 * Every argument passes unchanged to the superclass constructor. UpgradeSteadyDataOptions creates
 * these instances.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.List;
import java.util.Map;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeTablespaceTask extends TablespaceTask<UpgradeConfig,  Stage> {
    /**
     * @param container container
     * @param sql       environment
     * @param stage     containing dynamic info
     * @param config    configuration
     * @param logger    logger
     */
    public UpgradeTablespaceTask(Container container, ExecuteSql sql, Stage stage, UpgradeConfig config, UpgLogger logger, Map<String, Map<String, Component>> components, Map<String, String> constants, List<RSInfo> rsInfos) {
        // The argument order must match the superclass constructor; components, constants and
        // rsInfos follow the five documented parameters.
        super(container, sql, stage, config, logger, components, constants, rsInfos);
    }


}
