/*
 * Static helpers shared by the patch first-execution and re-execution flows. addPaths lays out a
 * job's directories on its config, resumePatchJob schedules an existing job on the executor and
 * registers it in the dispatchers table, and applyPatchesToNewJob carries cached patch data from
 * an old job to its replacement. overrideJob is the factory that every AutoPatchJobThread created
 * here or in PatchFirstExecutionFlow uses to build its dispatcher.
 */
package oracle.patch.jobManager.kickoff;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.Directory;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.AutoPatchJobThread;
import oracle.patch.dispatcher.CreatePatchDispatcher;
import oracle.patch.dispatcher.def.RunAutoPatchJob;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public class PatchFlowUtils {
    private PatchFlowUtils() {
    }

    /**
     * Expects the config's path map to start empty and throws IllegalStateException otherwise, so
     * paths are set up only once per config.
     */
    public static void addPaths(PatchConfig config, int jobId,
            CommonSettings<?, ?, ?> settings) {
        Map<Directory, String> pathMap = config.getPathMap();
        if (!pathMap.isEmpty()) {
            throw new IllegalStateException();
        }

        // With log dir /logs/db1 and job id 102, the jobs directory is /logs/db1/102.
        Path jobsDirectory = Paths.get(config.getLogDir(), String.valueOf(jobId));
        config.addPath(PatchDirectory.JOB_DIRECTORY, jobsDirectory);
        // The temp directory sits directly under the log dir and is not inside the numbered jobs
        // directory.
        config.addPath(PatchDirectory.TEMP_DIR, Paths.get(config.getLogDir(), Directory.TEMP_DIR.val()));
        // The status directory is placed under the global logs directory rather than under this
        // config's log dir.
        config.addPath(PatchDirectory.STATUS_DIR, Paths.get(settings.getGlobalLogsDir(), PatchDirectory.STATUS_DIR.val()));

        // Every PatchDirectory value not yet in the map gets a folder named by its val() inside
        // the jobs directory.
        for (Directory directory : PatchDirectory.values()) {
            if (!pathMap.containsKey(directory)) {
                config.addPath(directory, jobsDirectory.resolve(directory.val()));
            }
        }
    }

    public static void resumePatchJob(PatchJob job, PatchConfig config, ScheduledExecutorService scheduler,
            Map<String, AbstractJob> dispatchersTable, UpgLogger logger) {
        Language lang = Language.getInstance();

        // Create the directory tree for the job
        JobManagerUtils.createDirTree(config);

        logger.info(lang.entxt("JM_27", job.getJobId()));
        AutoPatchJobThread dispatcher =
                new AutoPatchJobThread(overrideJob, config, job, Utilities.createJobLogger(job, config));

        long seconds = JobManagerUtils.calculateJobStartTime(job);

        logger.info(lang.entxt("JM_26", job.getJobId(), seconds));
        // The future is stored on the dispatcher so the running job can later be reached through
        // it.
        dispatcher.setFuture(scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS));
        // Keyed by the lowercased SID, so SIDs that differ only in case share one entry and a
        // later put for the same SID replaces the earlier dispatcher.
        dispatchersTable.put(config.getSid().toLowerCase(), dispatcher);

        logger.info(lang.entxt("JM_JOB_RESUMED", config.getSid(), job.getJobId()));
    }

    /**
     * Copies only what is present: the patch list and the source gold image are each copied if the
     * old job has them and are otherwise left unset.
     */
    public static void applyPatchesToNewJob(PatchJob originalJob, PatchJob newJob) {
        PatchUtilities.getPatches(originalJob).ifPresent(
                patches_to_apply -> newJob.saveToCache(
                        PatchContext.patches_to_apply, patches_to_apply));

        originalJob.getJobContext(PatchContext.source_gold_image).ifPresent(
                imagePath -> newJob.addJobContext(PatchContext.source_gold_image, imagePath));
    }

    /**
     * Public, static and reassignable, defaulting to CreatePatchDispatcher::getDispatcher; a new
     * value applies to every job thread created after the change.
     */
    public static QuadFunction<PatchJob, PatchConfig, DeployMode, UpgLogger,
            RunAutoPatchJob> overrideJob = CreatePatchDispatcher::getDispatcher;

    /**
     * A single abstract method with four arguments, so a method reference such as
     * CreatePatchDispatcher::getDispatcher can implement it.
     */
    public interface QuadFunction<T, U, V, W, R> {
        R apply(T t, U u, V v, W w);
    }

}
