/*
 * Supplies the upgrade-specific parts of the generic container status view for one container of an
 * upgrade job. The constructor builds the state utilities from the job, its config and its current
 * stage, and passes them to the base class. The three overrides then give the base class the
 * directory of the current stage, a report picked by the progress context value, and the container
 * names of the configuration.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.nio.file.Path;
import java.util.List;

import oracle.commons.pojo.Directory;
import oracle.commonx.console.cmds.status.container.JobContainer;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The status of one container of an upgrade job ({@code status -job <n> -c <container>}).
 */
public final class UpgradeJobContainer extends JobContainer<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

    public UpgradeJobContainer(UpgradeConfig cfg, UpgradeJob job, String conName, UpgLogger logger) {
        super(cfg, job, StateUtils.newInstance(job, cfg, job.getStage(), logger), conName, logger);
    }

    @Override
    protected Path getJobDirectoryPath() {
        // If resolving the current stage's directory throws IllegalArgumentException, the job
        // directory is used instead.
        try {
            return config.getPath(job.getStage().getDirectory());
        } catch (IllegalArgumentException ex) {
            return config.getPath(Directory.JOB_DIRECTORY);
        }
    }

    @Override
    protected IReport getReport(ContextValues contextValue) {
        // Pre- and post-check contexts get a ChecksReport and pre- and post-fixup contexts get a
        // FixUpsReport; any other context value falls to GenericReport.
        switch (contextValue) {
            case progress_prechecks:
            case progress_postchecks:
                return new ChecksReport<>(conName, job, contextValue, logger);
            case progress_prefixups:
            case progress_postfixups:
                return new FixUpsReport<>(conName, job, contextValue, logger);
            default:
                return new GenericReport<>(conName, job, contextValue, logger);
        }
    }

    @Override
    protected List<String> getContainerNames() {
        return StateUtils.ucToConNames(config, job.getStage());
    }
}
