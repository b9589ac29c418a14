package oracle.upgrade.commons.helpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Writes to the log of a job the parameter files prepared for it (before, during and after the
 * upgrade), those that exist.
 */
public class PFileLogger {

  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  public PFileLogger(UpgradeConfig uc, UpgLogger logger) {
    this.uc = uc;
    this.logger = logger;
  }

  /**
   * Log each existing parameter file with its content.
   */
  public void log() {
    for (Path pfile : Arrays.asList(PFileLocation.getBeForePFile(uc), PFileLocation.getDuringPFile(uc),
        PFileLocation.getAfterPFile(uc))) {
      if (pfile == null || !Files.isRegularFile(pfile)) {
        continue;
      }
      try {
        final String content = String.join(Constants.NEW_LINE, Files.readAllLines(pfile, StandardCharsets.UTF_8));
        logger.info(lang.entxt("LOG_TWO_VALUES", pfile, Constants.NEW_LINE + content));
      } catch (IOException e) {
        logger.warn(e.getMessage(), e);
      }
    }
  }
}
