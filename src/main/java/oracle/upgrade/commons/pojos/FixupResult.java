package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.Duration;

/**
 * Outcome of running the fixup of one check in one container.
 */
public class FixupResult implements Serializable {

  private static final long serialVersionUID = 2318094719542031196L;

  private final String checkName;
  private final String conName;
  private final String errorMessage;
  private final boolean runtimeError;
  private long durationMillis = 0L;

  /**
   * @param checkName    name of the check whose fixup ran
   * @param conName      container the fixup ran in
   * @param errorMessage error raised by the fixup, empty when it succeeded
   * @param runtimeError true when the fixup failed
   */
  public FixupResult(String checkName, String conName, String errorMessage, boolean runtimeError) {
    this.checkName = checkName;
    this.conName = conName;
    this.errorMessage = errorMessage;
    this.runtimeError = runtimeError;
  }

  public String getCheckName() {
    return checkName;
  }

  public String getConName() {
    return conName;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public boolean isRuntimeError() {
    return runtimeError;
  }

  /**
   * @return SUCCESSFUL, or FAILED when the fixup raised an error
   */
  public String getStatus() {
    return runtimeError ? "FAILED" : "SUCCESSFUL";
  }

  /**
   * @param durationMillis time the fixup took, in milliseconds
   */
  public void setDuration(long durationMillis) {
    this.durationMillis = durationMillis;
  }

  /**
   * @return time the fixup took, as H:MM:SS
   */
  public String getDuration() {
    Duration duration = Duration.ofMillis(durationMillis);
    return String.format("%d:%02d:%02d", duration.toHours(), duration.toMinutesPart(),
        duration.toSecondsPart());
  }

  @Override
  public String toString() {
    return "FixupResult{checkName=" + checkName + ", conName=" + conName + ", runtimeError="
        + runtimeError + ", errorMessage=" + errorMessage + "}";
  }
}
