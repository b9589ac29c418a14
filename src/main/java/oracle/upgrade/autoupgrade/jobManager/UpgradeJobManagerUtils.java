/*
 * Builds upgrade jobs for the job manager. createJobBluePrint makes a lightweight placeholder job
 * for classification. resumeUpgradeJob prepares a job's directories, creates and wires its
 * dispatcher and schedules it after a computed delay. It then registers the dispatcher in the
 * shared map under the lower-cased SID, which StopJob reads.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeJobManagerUtils {
  private UpgradeJobManagerUtils() {}

  /**
   * Creates a temporary job with not much details except of stage and operation
   * so JobManager can use it for classification
   *
   * @param jobId - AutoUpg job id
   * @param uc - database configuration
   * @return - new job
   */
  public static UpgradeJob createJobBluePrint(int jobId, UpgradeConfig uc) {
    // The blueprint carries only the id, SID, database name and a SETUP/PREPARING/FINISHED state
    // with a fixed message. No dispatcher or directories are created for it.
    Language lang = Language.getInstance();
    UpgradeJob currentJob = UpgradeJob.newInstance(jobId, uc.getSid(), uc.getDbName());
    currentJob.setStage(Stage.SETUP);
    currentJob.setOperation(Operation.PREPARING);
    currentJob.setStatus(Status.FINISHED);
    currentJob.setMessage(lang.txt("JS_7"));
    currentJob.pulse();
    return currentJob;
  }

  public static void resumeUpgradeJob(UpgLogger logger, CommonJob<?,?,?> pJob,
      UpgradeConfig ucx, ScheduledExecutorService scheduler,
      Map<String, AbstractJob> jobs) {
    Language lang = Language.getInstance();
    // The directory tree is created first, before any job logger or dispatcher for the job is
    // built.
    JobManagerUtils.createDirTree(ucx);
    logger.info(lang.entxt("JM_27", pJob.getJobId()));
    AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(ucx, pJob.getJobId(),
        UpgradeUtilities.createJobLogger(pJob, ucx));
    // Progress events are tagged with the SID and the job id as a string. Progress tracking
    // resumes before the dispatcher is scheduled.
    dispatcher.progress.setProgressEvent(new CommonProgressEvent<>(pJob.getOracleSid(),
        Integer.toString(pJob.getJobId()), logger));
    dispatcher.progress.resumeProgress();
    long seconds = JobManagerUtils.calculateJobStartTime(pJob);
    logger.info(lang.entxt("JM_26", pJob.getJobId(), seconds));
    // The delay from calculateJobStartTime is applied in seconds. The returned future is kept on
    // the dispatcher so StopJob can later cancel it.
    dispatcher.setFuture(scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS));
    // The key is the lower-cased SID, which StopJob uses to find and then remove this dispatcher.
    // A second resume for the same SID overwrites the earlier entry.
    jobs.put(ucx.getSid().toLowerCase(), dispatcher);
    logger.info(lang.entxt("JM_JOB_RESUMED", ucx.getSid(), pJob.getJobId()));
  }
}
