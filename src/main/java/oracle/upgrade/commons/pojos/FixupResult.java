package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * Outcome of running the fixup of one check in one container.
 */
public class FixupResult implements Serializable {

  private static final long serialVersionUID = 2318094719542031196L;

  private final String checkName;
  private final String conName;
  private final String errorMessage;
  private final boolean runtimeError;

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

  @Override
  public String toString() {
    return "FixupResult{checkName=" + checkName + ", conName=" + conName + ", runtimeError="
        + runtimeError + ", errorMessage=" + errorMessage + "}";
  }
}
