/*
 * Fills the generic job status view for an upgrade job. The base is built with Stage.DISPATCH and
 * the all_hosts_meta_info context key. The overrides supply the stage directory, the job
 * definition, and a per-container stage progress table taken from StageProgressReport.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job;

import java.nio.file.Path;
import java.util.Optional;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.pojo.Directory;
import oracle.commonx.console.cmds.status.job.JobStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The status of one upgrade job ({@code status -job <n>}).
 */
public class UpgradeJobStatus extends JobStatus<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

    public UpgradeJobStatus(UpgradeConfig cfg, UpgradeJob job, UpgLogger logger) {
        super(cfg, job, Stage.DISPATCH, ContextValues.all_hosts_meta_info, logger);
    }

    @Override
    protected Path getJobDirectoryPath() {
        // This is the same fallback as the container view: an IllegalArgumentException for the
        // stage's directory resolves to the job directory.
        try {
            return config.getPath(job.getStage().getDirectory());
        } catch (IllegalArgumentException ex) {
            return config.getPath(Directory.JOB_DIRECTORY);
        }
    }

    @Override
    protected Optional<JobDefinitionWithStages<?, ?, ?, Stage, ?>> getJobDef() {
        // The identity map only widens the Optional's element type to the one the base class
        // declares.
        return JobDefinitions.getInstance().getJobDefinition(job).map(def -> def);
    }

    @Override
    protected void assembleStageProgress() {
        // A new StateUtils for the job's current stage gives the report its container names and
        // its stage-to-context mapping. The report text is appended to the base class's builder.
        this.sb.append(new StageProgressReport<>(config, job, StateUtils.newInstance(job, config, job.getStage(), logger), logger).report());
    }
}
