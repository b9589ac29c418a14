/*
 * Declares how a job reports progress. It keeps the current progress event, records success,
 * errors and check or fixup progress, and tracks percentages and a queue of stages. It can also
 * write the progress out as a JSON file.
 */
package oracle.commons.pojo;

import java.util.List;
import java.util.Observer;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;

public interface IBackboneProgress<STAGE extends Enum<STAGE>> {

  void setProgressEvent(CommonProgressEvent<STAGE> commonProgressEvent);

  CommonProgressEvent<STAGE> getProgressEvent();

  void updateProgressStatusSuccess();

  /**
   * This is the most detailed error overload: the caller passes the event name, both messages, the
   * cause, a fatal flag and the stage.
   */
  void updateProgressStatusError(String eventName, String message, String eventMessage, String cause, boolean fatal, String stage);

  void updateProgressStatusError(Exception e, String eventMessage, String message);

  void updateProgressStatusError(String message);

  void updateCheckFixupProgress(CommonProgressEventType type, String path, String groupName);

  void updateCheckFixupProgress(CommonProgressEventType type, String path, String groupName, String message);

  void resumeProgress();

  void setProgressJobStageQueue(String[] stageQueue);

  void updateProgressPercentage(int percentCurrent);

  void updateProgressPercentage(String message, int percentCurrent);

  void updateProgressPercentage(String message, int percentCurrent, String groupName);

  void writeProgressJsonFile();

  void addProgressEvent(CommonProgressStatus progressStatus, String stage);

  void addProgressEvent(CommonProgressStatus progressStatus, String eventDetails, String stage);

  /**
   * Observers listed here are additional to the event itself, so callers can attach further
   * listeners.
   */
  List<Observer> getAdditionalObservers();


}
