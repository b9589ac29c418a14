/*
 * Supplies the general status report with each patch job's stage definition, looked up in the
 * jobDefinitions table of the AutoPatchMain instance and keyed by the job.
 */
package oracle.patch.console.cmds.status;

import java.util.Optional;

import oracle.commons.config.CommonSettings;
import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commonx.console.cmds.status.GeneralStatus;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.pojo.PatchJob;

public class PatchGeneralStatus extends GeneralStatus<PatchConfig, PatchJob, PatchJobStage> {

    public PatchGeneralStatus(JobsReporter<?, ?, PatchJob> jobsReporter, CommonSettings<PatchConfig, ?, PatchJob> settings, UpgLogger logger) {
        super(jobsReporter, settings, logger);
    }

    @Override
    protected Optional<JobDefinitionWithStages<?, ?, ?, ?, PatchJobStage>> getJobDefinition(PatchJob job) {
        // A job with no entry yields an empty Optional rather than null.
        return Optional.ofNullable(AutoPatchMain.getInstance().jobDefinitions.get(job));
    }
}
