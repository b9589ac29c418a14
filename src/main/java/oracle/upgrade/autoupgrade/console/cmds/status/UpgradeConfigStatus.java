/*
 * Supplies the upgrade text of the configuration report. The base class is given every
 * UpgradeSysParameter value and calls back here to write one entry, either for a container
 * database or for a non-container one.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.stream.Collectors;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commonx.console.cmds.status.ConfigStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The configuration of the upgrade jobs ({@code status -config}).
 */
public class UpgradeConfigStatus extends ConfigStatus<UpgradeSysParameter, UpgradeConfig> {

    public UpgradeConfigStatus(CommonSettings<UpgradeConfig, UpgradeSysParameter, ?> settings, UpgLogger logger) {
        super(settings, UpgradeSysParameter.values(), logger);
    }

    @Override
    protected void cdbReport(UpgradeConfig config, StringBuilder sb) {
        // The literal true fills the container flag of CSC_M3, and the PDB names are joined by
        // commas with no spaces, for example PDB1,PDB2; the two new lines leave a blank line
        // before the next entry.
        sb.append(lang.txt("CSC_M3", config.getSid(), true,
                config.getPdbList().stream().map(Container::getName).collect(Collectors.joining(",")),
                config.getCpu().getCpuCount(), config.getCpu().getThreadsPerCpu(), config.getCustomEnv(),
                config.getSourceCluster().getDbType().name(), config.getSourceHome(), config.getTargetHome()))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }

    @Override
    protected void nonCdbReport(UpgradeConfig config, StringBuilder sb) {
        // Same fields as the container entry but with false and no PDB list, so CSC_M2 takes one
        // argument fewer.
        sb.append(lang.txt("CSC_M2", config.getSid(), false,
                config.getCpu().getCpuCount(), config.getCpu().getThreadsPerCpu(), config.getCustomEnv(),
                config.getSourceCluster().getDbType().name(), config.getSourceHome(), config.getTargetHome()))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }
}
