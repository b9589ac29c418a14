package oracle.upgrade.commons.pojos;

/**
 * A row of the restore queue listings: a job and the state of its restoration.
 */
public class RestoreObj {

  private final Integer jobId;
  private final String status;

  /**
   * @param jobId  job number
   * @param status state of the restoration of the job
   */
  public RestoreObj(Integer jobId, String status) {
    this.jobId = jobId;
    this.status = status;
  }

  public Integer getJobId() {
    return jobId;
  }

  public String getStatus() {
    return status;
  }
}
