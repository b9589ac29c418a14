package oracle.upgrade.commons.pojos;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * An upgrade job: its identity (job id, ORACLE_SID, database name), the stage it is in, the
 * operation and status of that stage, and the context its participants share.
 */
public class UpgradeJob extends CommonJob<Stage, ContextValues, UpgradeJob> {

  private static final long serialVersionUID = -3380915270384721763L;

  /**
   * Name given to the database of a job that does not stand for a real database
   */
  private static final String MOCK_DB_NAME = "N/A";

  private UpgradeJob(int jobId, String oracleSid, String dbName) {
    super(jobId, oracleSid, dbName);
  }

  /**
   * Create a job for a database.
   *
   * @param jobId     job number
   * @param oracleSid ORACLE_SID of the database
   * @param dbName    name of the database
   * @return the new job, not yet in any stage
   */
  public static UpgradeJob newInstance(int jobId, String oracleSid, String dbName) {
    return new UpgradeJob(jobId, oracleSid, dbName);
  }

  /**
   * Create a job that stands for no real database, used where a job object is needed but no
   * database is processed (templates, mocking mains). It starts in the SETUP stage.
   *
   * @param jobId     job number
   * @param oracleSid ORACLE_SID the job is known by
   * @return the new job
   */
  public static UpgradeJob newMockInstance(int jobId, String oracleSid) {
    UpgradeJob job = new UpgradeJob(jobId, oracleSid, MOCK_DB_NAME);
    job.setStage(Stage.SETUP);
    job.setOperation(Operation.PREPARING);
    job.setStatus(Status.FINISHED);
    job.pulse();
    return job;
  }

  /**
   * The guaranteed restore point of the job is kept under the container it was created in:
   * CDB$ROOT for a container database, the ORACLE_SID otherwise.
   *
   * @param config configuration of the job
   * @return name of the restore point, or null when the job has none
   */
  @Override
  public String getGrpName(CommonConfig config) {
    String key = config.isCdb() ? "CDB$ROOT" : config.getSid();
    return grps.get(key);
  }

  /**
   * Record the failure of the current stage in its mark.
   *
   * @param e cause of the failure
   */
  public void processFailingStage(Throwable e) {
    if (currentMark != null) {
      currentMark.setException(e);
    }
  }
}
