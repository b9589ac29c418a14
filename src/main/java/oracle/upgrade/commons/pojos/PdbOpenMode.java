package oracle.upgrade.commons.pojos;

import java.util.Locale;

/**
 * Open mode of a pluggable database as V$PDBS.OPEN_MODE reports it.
 */
public enum PdbOpenMode {
  MOUNTED("MOUNTED"),
  READ_WRITE("READ WRITE"),
  READ_ONLY("READ ONLY"),
  MIGRATE("MIGRATE");

  private final String columnVal;

  PdbOpenMode(String columnVal) {
    this.columnVal = columnVal;
  }

  /**
   * @return the value as the OPEN_MODE column shows it
   */
  public String getColumnVal() {
    return columnVal;
  }

  /**
   * Map the value of V$PDBS.OPEN_MODE to its constant.
   *
   * @param columnVal value read from the OPEN_MODE column
   * @return the open mode, or null when the value is empty or unknown
   */
  public static PdbOpenMode getOpenMode(String columnVal) {
    if (columnVal == null || columnVal.trim().isEmpty()) {
      return null;
    }
    final String val = columnVal.trim().toUpperCase(Locale.ENGLISH).replaceAll("\\s+", " ");
    for (PdbOpenMode mode : values()) {
      if (mode.columnVal.equals(val) || mode.name().equals(val)) {
        return mode;
      }
    }
    return null;
  }
}
