package oracle.upgrade.autoupgrade.utils.rollback;

/**
 * A step run when a job is restored, undoing what the job changed on the system.
 */
public interface RestoreStep {

  /**
   * Runs the step. Failures are logged; the restore goes on with the next steps.
   */
  void runStep();
}
