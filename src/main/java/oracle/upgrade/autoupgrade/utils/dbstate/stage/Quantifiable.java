package oracle.upgrade.autoupgrade.utils.dbstate.stage;

/**
 * Progress of the work of a stage on a container, in percent.
 */
public interface Quantifiable {

  /**
   * @return the progress, 0 to 100
   */
  int getProgress();
}
