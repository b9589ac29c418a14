package oracle.upgrade.commons.pojos;

import java.util.Locale;

/**
 * Logins mode of an instance as V$INSTANCE.LOGINS reports it.
 */
public enum DBLoginStatus {
  ALLOWED,
  RESTRICTED;

  /**
   * Map the value of V$INSTANCE.LOGINS to its constant.
   *
   * @param columnVal value read from the LOGINS column
   * @return the login status, or null when the value is empty or unknown
   */
  public static DBLoginStatus getLoginStatus(String columnVal) {
    if (columnVal == null || columnVal.trim().isEmpty()) {
      return null;
    }
    final String val = columnVal.trim().toUpperCase(Locale.ENGLISH);
    for (DBLoginStatus status : values()) {
      if (status.name().equals(val)) {
        return status;
      }
    }
    return null;
  }
}
