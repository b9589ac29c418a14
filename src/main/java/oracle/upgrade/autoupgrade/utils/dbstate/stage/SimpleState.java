package oracle.upgrade.autoupgrade.utils.dbstate.stage;

import java.io.Serializable;

/**
 * Progress of a stage whose work is one piece, set by the stage as it goes. It is saved in the
 * context of a container and updated in place.
 */
public final class SimpleState implements Quantifiable, Serializable {
  private static final long serialVersionUID = 7312589461904128835L;

  private volatile int progress;

  private SimpleState() {
  }

  public static SimpleState newInstance() {
    return new SimpleState();
  }

  /**
   * @param percentage the progress, kept within 0 to 100
   */
  public void updateProgress(int percentage) {
    progress = Math.max(0, Math.min(100, percentage));
  }

  @Override
  public int getProgress() {
    return progress;
  }

  @Override
  public String toString() {
    return "SimpleState{progress=" + progress + '}';
  }
}
