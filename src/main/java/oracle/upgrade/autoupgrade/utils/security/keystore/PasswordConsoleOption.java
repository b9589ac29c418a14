package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Optional;

/**
 * Commands of the keystore console that a {@link GroupProcessor} carries out on its group.
 */
public enum PasswordConsoleOption {
  ADD,
  DELETE,
  LIST,
  SAVE;

  /**
   * @param name command typed by the user, any case
   * @return the option of that name, if any
   */
  public static Optional<PasswordConsoleOption> fromName(String name) {
    for (PasswordConsoleOption option : values()) {
      if (option.name().equalsIgnoreCase(name)) {
        return Optional.of(option);
      }
    }
    return Optional.empty();
  }
}
