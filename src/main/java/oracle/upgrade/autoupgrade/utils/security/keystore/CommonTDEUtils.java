package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Arrays;

/**
 * Helpers on secrets shared by the keystore classes.
 */
public class CommonTDEUtils {

  protected CommonTDEUtils() {
  }

  /**
   * Overwrites the characters of a secret.
   *
   * @param secret the secret, may be null
   */
  public static void clearCharArray(char[] secret) {
    if (secret != null) {
      Arrays.fill(secret, '\0');
    }
  }
}
