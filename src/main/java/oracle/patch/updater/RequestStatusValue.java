package oracle.patch.updater;

import java.util.Optional;

public enum RequestStatusValue {
  // PENDING: The request is in progress, try again.
  // COMPLETED: The request was completed. The request ID and patch files are valid.
  // INVALIDREQUEST: The request ID is invalid. Check the inputted request ID.
  // REJECTED: The submitted request could not be completed.
  PENDING, COMPLETED, INVALIDREQUEST, REJECTED;

  /**
   * Returns the corresponding ENUM for the given String
   * @param val the string
   * @return an Optional containing the ENUM for the given String, an empty Optional otherwise
   */
  public static Optional<RequestStatusValue> fromString(final String val) {
    try {
      return Optional.of(RequestStatusValue.valueOf(val.toUpperCase()));
    } catch (IllegalArgumentException | NullPointerException e) {
      return Optional.empty();
    }
  }
}
