package oracle.upgrade.commons.pojos.tracing;

/**
 * Where a stage stands against another stage in the stage list of a job definition.
 */
public enum StageOrder {
  /**
   * The first stage runs before the second one
   */
  BEFORE,
  /**
   * The first stage runs after the second one
   */
  AFTER,
  /**
   * Both are the same stage
   */
  SAME,
  /**
   * One of the stages is not part of the job definition
   */
  UNDEFINED;

  /**
   * @return true if the first stage runs before the second one, or the order is not known
   */
  public boolean isBeforeOrUndefined() {
    return this == BEFORE || this == UNDEFINED;
  }

  /**
   * @return true if the first stage is the second one or runs after it
   */
  public boolean isSameOrAfter() {
    return this == SAME || this == AFTER;
  }
}
