package oracle.upgrade.autoupgrade.utils.dbstate.stage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress of a stage made of tasks (the checks or fixups run on a container): tasks are
 * queued, started and end or fail; the progress is the share of queued tasks that are over.
 * It is saved in the context of a container and updated in place.
 */
public final class ComposedState implements Quantifiable, Serializable {
  private static final long serialVersionUID = -3385610512079402177L;

  /** State of a task. */
  public enum TaskState {
    QUEUED, RUNNING, DONE, ERROR
  }

  private final Map<String, TaskState> tasks = new LinkedHashMap<>();

  public synchronized void queueTask(String name) {
    tasks.put(name, TaskState.QUEUED);
  }

  public synchronized void startTask(String name) {
    tasks.put(name, TaskState.RUNNING);
  }

  public synchronized void endTask(String name) {
    tasks.put(name, TaskState.DONE);
  }

  public synchronized void errorTask(String name) {
    tasks.put(name, TaskState.ERROR);
  }

  /**
   * @param state a task state
   * @return the number of tasks in that state
   */
  public synchronized int count(TaskState state) {
    return (int) tasks.values().stream().filter(s -> s == state).count();
  }

  @Override
  public synchronized int getProgress() {
    if (tasks.isEmpty()) {
      return 0;
    }
    final int over = count(TaskState.DONE) + count(TaskState.ERROR);
    return (int) (over * 100L / tasks.size());
  }

  @Override
  public synchronized String toString() {
    return "ComposedState{progress=" + getProgress() + ", tasks=" + tasks + '}';
  }
}
