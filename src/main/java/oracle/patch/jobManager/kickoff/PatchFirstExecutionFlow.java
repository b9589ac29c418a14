/*
 * Supplies the patch-specific steps for starting a new set of jobs to the generic
 * FirstExecutionFlow. createAddJob builds a PatchJob for a config, caches the patches located for
 * that config and registers the job in the shared jobs table. createJob then wraps the job in an
 * AutoPatchJobThread, and addPaths passes the directory layout on to PatchFlowUtils. The
 * scheduling delay is taken from the time record unchanged.
 */
package oracle.patch.jobManager.kickoff;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.AutoPatchJobThread;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.jvalid.LocatePatchFiles;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.FirstExecutionFlow;
import oracle.upgrade.autoupgrade.jobManager.kickoff.TimeRecord;

/**
 * This class has the code flow for the starting a new list of jobs on a
 * newly created AutoUpgrade environment.
 *
 */
public final class PatchFirstExecutionFlow extends FirstExecutionFlow<PatchConfig, PatchJob> {
    /**
     * Constructor for PatchFirstExecutionFlow
     *
     * @param logger instance of UpgLogger
     * @param scheduler instance of ScheduledExecutorService
     * @param jobs Map<String, AbstractJob> with job information
     */
    public PatchFirstExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler,
            Map<String, AbstractJob> jobs) {
        super(PatchSettings.getInstance(), logger, scheduler, jobs);
    }

    @Override
    protected AbstractJob createJob(PatchConfig config, PatchJob currentJob) {
        // Each job gets its own logger, built from the job and its config.
        UpgLogger jobLogger = Utilities.createJobLogger(currentJob, config);
        // overrideJob is a public static field, so the dispatcher factory it holds at the moment
        // of this call decides what the thread runs.
        return new AutoPatchJobThread(PatchFlowUtils.overrideJob, config, currentJob, jobLogger);
    }

    @Override
    protected PatchJob createAddJob(PatchConfig config, int jobid) {
        PatchJob currentJob = PatchJob.newInstance(jobid, config);
        currentJob.setMessage(Language.getInstance().txt("JS_7"));
        // Patches are looked up by the config object used as the map key.
        List<Patchable> patches = LocatePatchFiles.fileMap.get(config);
        // With no patch list for this config, the job is still created and registered, but no
        // patches are cached and setSourceGoldImage is not called.
        if (patches != null) {
            currentJob.saveToCache(PatchContext.patches_to_apply, patches);
            PatchUtilities.setSourceGoldImage(config, currentJob);
        }
        ((AutoPatchMain) AutoPatchMain.getInstance()).jobsTable.put(jobid, currentJob);
        return currentJob;
    }

    @Override
    protected void addPaths(PatchConfig config, int jobId, CommonSettings<PatchConfig, ?, PatchJob> settings) {
        PatchFlowUtils.addPaths(config, jobId, settings);
    }

    @Override
    protected long adjustDelayBasedOnRuntime(TimeRecord record, PatchConfig config) {
        // Returns the recorded delay as it is, without adjusting it for runtime.
        return record.getDelay();
    }
}
