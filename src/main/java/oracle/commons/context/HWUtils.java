/*
 * Resolves the local host name in three ways, each of which logs the result and falls back to
 * localhost on failure. The first takes the canonical name from the JVM's address lookup, the
 * second the plain local host name, and the third the first line printed by the OS hostname
 * command.
 */
package oracle.commons.context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class HWUtils {

  private HWUtils() {
  }

  /**
   * getCanonicalHostName may perform a reverse lookup and may return a fully qualified name or an
   * address text. On UnknownHostException, the literal localhost is returned and a warning is
   * logged.
   */
  public static String findCanonicalHostname(UpgLogger logger) {
    final Language lang = Language.getInstance();
    String host = null;
    try {
      host = InetAddress.getLocalHost().getCanonicalHostName();
      logger.info(lang.entxt("PCX_M1", host));
    } catch (UnknownHostException e) {
      host = "localhost";
      logger.warnBoth("CONFIG_LOAD_PREFIX_ERR", host, e);

    }
    return host;
  }

  public static String findHostname(UpgLogger logger) {
    final Language lang = Language.getInstance();
    String host = null;
    try {
      host = InetAddress.getLocalHost().getHostName();
      logger.info(lang.entxt("PCX_M2", host));
    } catch (UnknownHostException e) {
      host = "localhost";
      logger.warnBoth("CONFIG_LOAD_PREFIX_ERR", host, e);

    }
    return host;
  }

  /**
   * Starts the hostname command with stderr merged into stdout and keeps only the first line,
   * trimmed. Empty output or an IOException leaves Constants.LOCALHOST as the result.
   */
  public static String osHostname(UpgLogger logger) {
    final Language lang = Language.getInstance();
    String host = Constants.LOCALHOST;
    final ProcessBuilder pb = new ProcessBuilder(Collections.singletonList("hostname"));
    pb.redirectErrorStream(true);
    try {
      final Process process = pb.start();
      try (final InputStream is = process.getInputStream();
          BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
        String line = br.readLine();
        if (line != null) {
          String cLine = line.trim();
          logger.info(lang.entxt("PCX_M2", cLine));
          host = line.trim();
        }
      }
    } catch (IOException e) {
      logger.warnBoth("CONFIG_LOAD_PREFIX_ERR", host, e);

    }
    return host;
  }

}
