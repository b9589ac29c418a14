package oracle.patch.jobManager;

import java.util.Objects;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.console.cmds.PatchRestore;
import oracle.patch.console.cmds.PatchResume;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Stop;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

public class PatchFlowController extends JobFlowController<PatchConfig, PatchJob> {
    /**
     * Constructor for PatchFlowController
     * @param jobId a given Id for the job
     * @param logger the UpgLogger for this job
     * @param cmd the command being processed
     */
    public PatchFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        super(PatchSettings.getInstance(), ((AutoPatchMain)AutoPatchMain.getInstance()).jobsTable,
                ((AutoPatchMain) AutoPatchMain.getInstance()).restoreQueue,
                AutoPatchMain.getInstance().stopQueue, jobId, logger, cmd);
    }

    /**
     * To determine whether a command is a "STOP" command for only Job
     * that triggers this method should be stopped
     *
     * @param cmd the command entered by user
     * @return boolean whether this command stops only a job or not
     */
    @Override
    protected boolean isStop(Cmd cmd) {
        return cmd instanceof Stop;
    }

    /**
     * To determine whether a command is a "RESTORE" command for only Job
     * that triggers this method should be decided on the decision
     * to restore
     *
     * @param cmd the command entered by user
     * @return boolean whether this command restores only a job or not
     */
    @Override
    protected boolean isRestore(Cmd cmd) {
        return cmd instanceof PatchRestore;
    }

    /**
     * To determine whether a command is a "RESUME" command for only Job
     * that triggers this method should be decided on the decision
     * to resume
     *
     * @param cmd the command entered by user
     * @return boolean whether this command resume only a job or not
     */
    @Override
    protected boolean isResume(Cmd cmd) {
        return cmd instanceof PatchResume;
    }

    /**
     * To determine restorability of a specific job. Reports an informative message if
     * job is not eligible for restore
     *
     */
    @Override
    public void analyzeRestore() {
        //Resolves into plain old restore or system restore
        boolean isSystemRestore = Settings.getInstance().isSystemRestore();

        //If the job does not exist
        if (job == null) {
            if (!isSystemRestore)
                processMsg("RJ_JOB_NOT_EXIST", jobId);
            else
                processMsg("JM_11", jobId);
            return;
        }

        PatchConfig config = Objects.requireNonNull(settings
                .findConfigFromSID(job.getOracleSid()));
        DeployMode depMode = settings.getDepMode();
        if (!depMode.isDeploy()) {
            processMsg("RJ_INV_DEP");
            return;
        }
        if (JobsReporter.reporter.getRestoredJobs().contains(
                jobsTable.get(jobId))) {
            processMsg("JM_14", jobId);
            return;
        }

        if (job.getOperation() != Operation.STOPPED && !isSystemRestore) {
            processMsg("JF_NOT_STOPPED", jobId);
            return;
        }

        // If a job is being aborted, no restore should take place.
        if (abortQueue.containsKey(jobId) && !abortQueue.get(jobId).isDone()) {
            processMsg("JF_BEING_ABORTED", jobId);
            return;
        }

        if (Restore.restoreInProgress(job, ((AutoPatchMain)AutoPatchMain.getInstance()).restoreQueue)) {
            processMsg("JF_BEING_RESTORED", jobId);
            return;
        }

        if (((PatchJob) job).getStage() == PatchStage.RESTORE)
            return;

        boolean dbRequired = depMode == DeployMode.CREATE_HOME ? false : true;
        if (dbRequired) {
            if (config.getDbEdition() == DbEdition.SE) {
                processMsg("RJ_JOB_DB_IS_SE", BootSettings.utilityName.get(), config.getSid());
                return;
            }

            if (!config.isRestoration()) {
                processMsg("RJ_JOB_DB_NO_BACKUP", config.getSid());
                return;
            }

            if (job.getGrpName(config) == null) {
                processMsg("RJ_JOB_NO_GRP", jobId);
                return;
            }

            if (!Utilities.checkPatch37073604(config, logger)) {
                processMsg("PATCH37073604", config.getSourceHome());
                return;
            }
        }

        syncMsg = null;
        syncMsgloc = null;
    }
}
