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

  /**
   * Overwrites the characters of a buffer that held a secret and empties it.
   *
   * @param secret the buffer, may be null
   */
  public static void clearStringBuilder(StringBuilder secret) {
    if (secret != null) {
      for (int i = 0; i < secret.length(); i++) {
        secret.setCharAt(i, '\0');
      }
      secret.setLength(0);
    }
  }
}
