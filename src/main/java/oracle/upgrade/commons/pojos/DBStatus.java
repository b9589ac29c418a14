package oracle.upgrade.commons.pojos;

import java.util.Locale;

/**
 * Status of an instance as V$INSTANCE.STATUS reports it.
 */
public enum DBStatus {
  STARTED("STARTED"),
  MOUNTED("MOUNTED"),
  OPEN("OPEN"),
  OPEN_MIGRATE("OPEN MIGRATE"),
  CLOSED("CLOSED");

  private final String columnVal;

  DBStatus(String columnVal) {
    this.columnVal = columnVal;
  }

  /**
   * @return the value as the STATUS column shows it
   */
  public String getColumnVal() {
    return columnVal;
  }

  /**
   * @return true if the instance is open, normally or for migration
   */
  public boolean isOpen() {
    return this == OPEN || this == OPEN_MIGRATE;
  }

  /**
   * Map the value of the STATUS column to its constant.
   *
   * @param columnVal value read from V$INSTANCE.STATUS, null when the query got no answer because
   *                  the instance is not available (shut down)
   * @return the status: CLOSED for an instance that did not answer, null when the value is empty or
   *     unknown
   */
  public static DBStatus getStatus(String columnVal) {
    if (columnVal == null) {
      return CLOSED;
    }
    if (columnVal.trim().isEmpty()) {
      return null;
    }
    final String val = columnVal.trim().toUpperCase(Locale.ENGLISH);
    for (DBStatus status : values()) {
      if (status.columnVal.equals(val) || status.name().equals(val)) {
        return status;
      }
    }
    return null;
  }
}
