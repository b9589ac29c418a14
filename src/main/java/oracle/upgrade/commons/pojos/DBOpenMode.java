package oracle.upgrade.commons.pojos;

import java.util.Locale;

/**
 * Open mode of a database as V$DATABASE.OPEN_MODE or V$CONTAINERS.OPEN_MODE report it.
 */
public enum DBOpenMode {
  MOUNTED("MOUNTED"),
  READ_WRITE("READ WRITE"),
  READ_ONLY("READ ONLY"),
  READ_ONLY_WITH_APPLY("READ ONLY WITH APPLY"),
  MIGRATE("MIGRATE"),
  CLOSED("CLOSED");

  private final String columnVal;

  DBOpenMode(String columnVal) {
    this.columnVal = columnVal;
  }

  /**
   * @return the value as the OPEN_MODE column shows it
   */
  public String getColumnVal() {
    return columnVal;
  }

  /**
   * @return true if the database is open read only, with or without redo apply
   */
  public boolean isReadOnly() {
    return this == READ_ONLY || this == READ_ONLY_WITH_APPLY;
  }

  /**
   * @return true if the database is open read only while redo is applied (active data guard)
   */
  public boolean isReadOnlyWithApply() {
    return this == READ_ONLY_WITH_APPLY;
  }

  /**
   * Map the value of the OPEN_MODE column to its constant.
   *
   * @param columnVal value read from the OPEN_MODE column
   * @return the open mode, or null when the value is empty or unknown
   */
  public static DBOpenMode getOpenMode(String columnVal) {
    if (columnVal == null || columnVal.trim().isEmpty()) {
      return null;
    }
    final String val = columnVal.trim().toUpperCase(Locale.ENGLISH).replaceAll("\\s+", " ");
    for (DBOpenMode mode : values()) {
      if (mode.columnVal.equals(val) || mode.name().equals(val)) {
        return mode;
      }
    }
    return null;
  }
}
