package oracle.commons.pojo;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.pojos.CoconutDB;
import oracle.commonx.pojos.Mark;
import oracle.commonx.utils.rollback.pojos.UndoContainer;
import oracle.commonx.utils.rollback.pojos.Undoable;

/**
 * Required for progress update for all java tools. You can set the stage through {@link
 * #setStage(Enum)}. Subclasses provide the job Grp status via {@link #getGrpName(CommonConfig)}.
 * <p>
 * When new attributes are added to this class and if you want to include it inside
 * {@link oracle.commons.utils.progress.pojos.CommonProgressEvent} you shall override method
 * {@link #monitorHashCode()} according to the existing attributes.
 *
 * @param <STAGE>   progress stage
 * @param <CONTEXT> keys of the job context data
 * @param <THISTYPE> Required for subclasses to preserve concrete return type
 */
@SuppressWarnings("unchecked")
public abstract class CommonJob<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, THISTYPE extends CommonJob<STAGE, CONTEXT, THISTYPE>>
    implements Serializable {

  private static final long serialVersionUID = 569507241868016655L;
  private final int jobId;
  private final String oracleSid;
  private final String dbName;

  private STAGE stage = null;
  private Operation operation = null;
  private Status status = null;

  private String details = null;
  private String errorDetails = null;
  private String message = null;
  private LocalDateTime startTime = null;
  private LocalDateTime endTime = null;
  private LocalDateTime lastUpdate = LocalDateTime.now();

  private boolean monitor = false;
  protected final Map<String, String> grps = Collections.synchronizedMap(
      new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

  // The idea is to have the global values present inside job that makes
  // sense to share among the job participants.
  private final Map<String, String> jobContext = new ConcurrentHashMap<>();
  private final UndoContainer undoContainer = new UndoContainer();
  // Job wide objects that are not stored as strings
  private final CoconutDB jobDb = new CoconutDB();
  private final Map<String, CoconutDB> containersDB = Collections.synchronizedMap(
      new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
  // Marks stored per key, the key starts with the stage name
  private final Map<String, List<Mark<STAGE>>> marks = new LinkedHashMap<>();

  protected transient Mark<STAGE> currentMark = null;

  private static final String LOG_FORMAT = "yyyyMMdd";

  protected CommonJob(int jobId, String oracleSid, String dbName) {
    this.jobId = jobId;
    this.oracleSid = oracleSid;
    this.dbName = dbName;
  }

  /**
   * @return current operation
   */
  public Operation getOperation() {
    return operation;
  }

  /**
   * @return operation name in string
   */
  public String getOperationName() {
    return operation.toString();
  }

  public THISTYPE setOperation(Operation operation) {
    this.operation = operation;
    return (THISTYPE) this;
  }

  public Status getStatus() {
    return status;
  }

  public String getStatusName() {
    return status.toString();
  }

  public THISTYPE setStatus(Status status) {
    this.status = status;
    return (THISTYPE) this;
  }

  public String getMessage() {
    return message;
  }

  public THISTYPE setMessage(String message) {
    final int max = 40;
    if (message == null) {
      return (THISTYPE) this;
    }
    message = message.replace(System.lineSeparator(), " ");
    if (message.length() > max) {
      message = message.substring(0, max);
    }
    this.message = message;
    return (THISTYPE) this;
  }

  public LocalDateTime getLastUpdate() {
    return lastUpdate;
  }

  public void pulse() {
    lastUpdate = LocalDateTime.now();
  }

  public LocalDateTime getStartTime() {
    return startTime;
  }

  public LocalDateTime getEndTime() {
    return endTime;
  }

  public THISTYPE setEndTime(LocalDateTime endTime) {
    this.endTime = endTime;
    return (THISTYPE) this;
  }

  public int getJobId() {
    return jobId;
  }

  public String getOracleSid() {
    return oracleSid;
  }

  /**
   * @return current stage of the job
   */
  public STAGE getStage() {
    return stage;
  }

  public String getStageName() {
    return stage.toString();
  }

  public THISTYPE setStage(STAGE stage) {
    this.stage = stage;
    return (THISTYPE) this;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }


  public String getErrorDetails() {
    return errorDetails;
  }

  public void setErrorDetails(String errorDetails) {
    this.errorDetails = errorDetails;
  }


  public void addGrpName(String container, String grpName) {
    grps.put(container, grpName);
  }

  public void rmGrpName(String container) {
    grps.remove(container);
  }

  /**
   * Get the Grp status name, for example from inside {@link #grps}
   *
   * @return the GRP status that is currently in progress
   */
  public abstract String getGrpName(CommonConfig config);

  public void setStartTime(LocalDateTime startTime) {
    this.startTime = startTime;
  }

  public boolean isMonitored() {
    return monitor;
  }

  public void setMonitored(boolean enable) {
    monitor = enable;
  }

  public Optional<String> getJobContext(String key) {
    return Utilities.getMapValue(jobContext, key);
  }

  public Optional<String> getJobContext(CONTEXT key) {
    return getJobContext(key.name());
  }

  public void addJobContext(String key, String value) {
    jobContext.put(key, value);
  }

  public void addJobContext(CONTEXT key, String value) {
    jobContext.put(key.name(), value);
  }

  public void saveToCache(CONTEXT key, Object object) {
    if (!(object instanceof Serializable)) {
      throw new IllegalArgumentException(
          new NotSerializableException(object.getClass().getName()));
    }

    jobDb.insert(key.name(), object);
  }

  public <T> Optional<T> getFromCache(CONTEXT key) {
    if (!jobDb.containsKey(key.name())) {
      return Optional.empty();
    }

    return jobDb.get(key.name());
  }

  public void removeFromCache(CONTEXT context) {
    jobDb.remove(context.name());
  }

  public void removeJobContext(CONTEXT key) {
    jobContext.remove(key.name());
  }

  /**
   * Remove the global context key.
   *
   * @param key context key to remove
   */
  public void removeJobContext(String key) {
    jobContext.remove(key);
  }

  public void saveToDB(String conName, CONTEXT key, Object object) {
    if (!(object instanceof Serializable)) {
      throw new IllegalArgumentException(
          new NotSerializableException(object.getClass().getName()));
    }

    CoconutDB db = containersDB.computeIfAbsent(conName, k -> new CoconutDB());
    db.insert(key.name(), object);
  }

  public <T> Optional<T> getFromDB(String conName, CONTEXT key) {
    if (!containersDB.containsKey(conName)) {
      return Optional.empty();
    }
    CoconutDB db = containersDB.get(conName);
    return db.get(key.name());
  }

  public void removeFromDB(String conName, CONTEXT key) {
    if (!containersDB.containsKey(conName)) {
      return;
    }
    CoconutDB db = containersDB.get(conName);
    db.remove(key.name());
  }

  public void resetJobContext() {
    jobContext.clear();
    undoContainer.undoActions().clear();
    marks.clear();
    containersDB.clear();
    jobDb.purge();
  }

  /**
   * Return the log file extension based on the startTime
   *
   * @return start time formatted as yyyyMMdd
   */
  public String getLogExtension() {
    final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOG_FORMAT);
    return getStartTime().format(formatter);
  }

  public boolean containsKey(String key) {
    return jobContext.containsKey(key);
  }


  public Map<String, String> getFullContextTable() {
    return jobContext;
  }

  /**
   * Used to avoid unecessary updates of the current stage and job with the same state.
   *
   * @return a hashcode based on stage, status and operation
   */
  public int monitorHashCode() {
    return Objects.hash(stage, status, operation);
  }

  public void addMark(STAGE stage, String mapKey) {
    setEndMark();
    final List<Mark<STAGE>> newList = new ArrayList<>();
    List<Mark<STAGE>> markList = this.marks.getOrDefault(mapKey, newList);
    this.currentMark = new Mark<>(stage);
    markList.add(this.currentMark);
    if (newList == markList) {
      this.marks.put(mapKey, markList);
    }
  }

  public void setEndMark() {
    if (currentMark != null && !currentMark.getEnd().isPresent()) {
      currentMark.setEnd();
      currentMark = null;
    }
  }

  /**************
   *
   * @return list with last mark for each key processed
   */
  public List<Mark<STAGE>> getMarks() {
    final List<Mark<STAGE>> finalMarks = new ArrayList<>();
    for(List<Mark<STAGE>> markList : marks.values()) {
      if (markList != null && !markList.isEmpty()) {
        finalMarks.add(markList.get(markList.size() - 1));
      }
    }
    return finalMarks;
  }

  // Return the most last mark corresponding to type present in STAGE enum
  public Optional<Mark<STAGE>> getMark(STAGE stage) {
    Mark<STAGE> mark = null;
    Set<Entry<String, List<Mark<STAGE>>>> entrySet = marks.entrySet();
    for (Entry<String, List<Mark<STAGE>>> entry : entrySet) {
      // Only keys that start with the stage name are considered
      if (entry.getKey().startsWith(stage.name())) {
        List<Mark<STAGE>> markList = entry.getValue();
        if (markList != null && !markList.isEmpty()) {
          mark = markList.get(markList.size() - 1);
        }
      }
    }
    return Optional.ofNullable(mark);
  }

  public void addUndoableStep(String instance, Undoable undoable) {
    undoContainer.addUndoAction(instance, undoable);
  }

  public UndoContainer getUndoContainer() {
    return undoContainer;
  }

  public Map<String, CoconutDB> getContainersDB() {
    return containersDB;
  }

  public String getDbName() {
    return dbName;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CommonJob)) {
      return false;
    }
    CommonJob<?, ?, ?> job = (CommonJob<?, ?, ?>) o;
    return jobId == job.jobId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(jobId);
  }

  @Override
  public String toString() {
    return "Job{" + "jobid=" + jobId + ", oracleSid='" + oracleSid + '\'' + ", stage=" + stage
        + ", status=" + status + ", operation=" + operation + ", startTime=" + startTime
        + ", endTime=" + endTime + ", lastUpdate=" + lastUpdate + '}';
  }
}
