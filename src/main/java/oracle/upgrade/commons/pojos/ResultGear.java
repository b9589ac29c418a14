/*
 * Outcome of one named check run against one container name: success, error text, a CheckResult, a
 * status string and the elapsed time. The first constructor measures elapsed milliseconds from a
 * caller-supplied start time. The second records that no information was available, with a fixed
 * message, a null result and a time of -1. setExecutionError can later mark a failure and
 * re-measure the time, but success stays as constructed.
 */
package oracle.upgrade.commons.pojos;

import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;

public class ResultGear<STAGE extends Enum<STAGE> & StageMethods>  {
  private final boolean success;
  private final String conName;
  private final CheckResult<STAGE> result;
  private final String checkName;
  private String errorMessage;
  private boolean executionError;
  private String status;
  private long executionTime;

  public ResultGear(boolean success, String conName, String errorMessage, boolean exception
                    , CheckResult<STAGE> result, String checkName, long startTime) {
    this.success = success;
    this.errorMessage = errorMessage;
    this.executionError = exception;
    this.result = result;
    this.conName = conName;
    this.status = "";
    this.checkName = checkName;
    // startTime must come from System.currentTimeMillis() taken when the check began. For example,
    // a start of 1000 read at 1250 stores 250.
    this.executionTime = System.currentTimeMillis()-startTime;
  }
  //Constructor for the situation when we have no info available
  public ResultGear(String conName, String checkName, String status) {
    this.success = false;
    // With success false and result null, callers must check getResult() for null before using it.
    this.errorMessage = Language.getInstance().entxt("DBUI_NO_INFO_AVAILABLE");
    this.executionError = false;
    this.result = null;
    this.conName = conName;
    this.status = status;
    this.checkName = checkName;
    // -1 marks that no time was measured, which keeps it apart from any real elapsed value of 0 or
    // more.
    this.executionTime = -1L;
  }

  public boolean isSuccessful() {
    return success;
  }

  public CheckResult<STAGE> getResult() {
    return result;
  }

  public String getConName() {
    return conName;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public boolean isExecutionError() {
    return executionError;
  }

  public void setExecutionError(Exception reason, long startTime) {
    this.executionError = true;
    // getMessage() may be null, so errorMessage can become null here. The elapsed time is
    // recomputed from this startTime and replaces the value set by the constructor.
    this.errorMessage = reason.getMessage();
    this.executionTime = System.currentTimeMillis() - startTime;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getCheckName() {
    return checkName;
  }
  public long getExecutionTime() {
    return executionTime;
  }
}
