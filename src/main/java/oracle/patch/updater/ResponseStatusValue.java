package oracle.patch.updater;

import java.util.Optional;

public enum ResponseStatusValue {
  PENDING, SUCCESS, INVALIDREQUEST, FAILED;
  
  
  /**
   * Returns the corresponding ENUM for the given String
   * @param val the string
   * @return an Optional containing the ENUM for the given String, an empty Optional otherwise
   */
  public static Optional<ResponseStatusValue> fromString(final String val) {
    try {
      return Optional.of(ResponseStatusValue.valueOf(val.toUpperCase()));
    } catch (IllegalArgumentException | NullPointerException e) {
      return Optional.empty();
    }
  }
}
