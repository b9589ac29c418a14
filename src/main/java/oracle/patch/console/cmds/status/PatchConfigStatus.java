/*
 * Formats the per-database lines of the configuration status report from a PatchConfig. One
 * localized template serves container databases and another serves non-container ones.
 */
package oracle.patch.console.cmds.status;

import java.util.stream.Collectors;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commonx.console.cmds.status.ConfigStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchSysParameter;

public class PatchConfigStatus extends ConfigStatus<PatchSysParameter, PatchConfig> {


    public PatchConfigStatus(CommonSettings<PatchConfig, PatchSysParameter, ?> settings, UpgLogger logger) {
        super(settings, PatchSysParameter.values(), logger);
    }

    @Override
    protected void cdbReport(PatchConfig config, StringBuilder sb) {
        // The CDB template gets true plus the PDB names joined by commas, such as PDB1,PDB2. Then
        // come the CPU count, threads per CPU, custom environment, source database type and both
        // homes.
        sb.append(lang.txt("CSC_M3", config.getSid(), true,
                config.getPdbList().stream().map(Container::getName).collect(Collectors.joining(",")),
                config.getCpu().getCpuCount(), config.getCpu().getThreadsPerCpu(), config.getCustomEnv(),
                config.getSourceCluster().getDbType().name(), config.getSourceHome(), config.getTargetHome()))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }

    @Override
    protected void nonCdbReport(PatchConfig config, StringBuilder sb) {
        // Same fields as the CDB case but without the PDB list, and with false; the two newlines
        // leave a blank line after each entry.
        sb.append(lang.txt("CSC_M2", config.getSid(), false,
                config.getCpu().getCpuCount(), config.getCpu().getThreadsPerCpu(), config.getCustomEnv(),
                config.getSourceCluster().getDbType().name(), config.getSourceHome(), config.getTargetHome()))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }
}
