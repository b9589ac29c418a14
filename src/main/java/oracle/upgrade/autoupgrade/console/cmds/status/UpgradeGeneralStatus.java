/*
 * Adapts the general status report to upgrade jobs. The base class builds the report from the jobs
 * reporter and settings, and asks here for a job's definition, which comes from the JobDefinitions
 * singleton.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.Optional;

import oracle.commons.config.CommonSettings;
import oracle.commonx.console.cmds.status.GeneralStatus;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The general status of the upgrade jobs ({@code status}).
 */
public class UpgradeGeneralStatus extends GeneralStatus<UpgradeConfig, UpgradeJob, AutoUpgStage> {

    public UpgradeGeneralStatus(JobsReporter<?, ?, UpgradeJob> jobsReporter,
            CommonSettings<UpgradeConfig, ?, UpgradeJob> settings, UpgLogger logger) {
        super(jobsReporter, settings, logger);
    }

    @Override
    protected Optional<AutoUpgDefinition> getJobDefinition(UpgradeJob job) {
        // The returned Optional can be empty for a job that has no definition.
        return JobDefinitions.getInstance().getJobDefinition(job);
    }
}
