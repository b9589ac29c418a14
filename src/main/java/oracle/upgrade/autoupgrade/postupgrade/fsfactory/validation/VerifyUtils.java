/*
 * Wraps the clusterware file checks, run against the instance's host name, so each returns a plain
 * boolean instead of throwing. Any failure is logged as a warning and answered as the file being
 * unavailable: absent, not a directory, read-only, or not writable.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Path;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;

public class VerifyUtils {

  /**
   * Private so the class is never instantiated; all members are static.
   */
  private VerifyUtils() {
  }

  public static boolean fileExists(Path path, Instance instance, UpgLogger logger, CommonConfig config) {
    try {
      return ClusterwareUtils.fileExists(path.toString(), instance.getHostName(), logger, config);
    } catch (CLU100 | IOException e) {
      logger.warnBoth(e.getMessage(), e);
      return false;
    }
  }

  public static boolean directoryExists(Path path, Instance instance, UpgLogger logger, CommonConfig config) {
    try {
      return ClusterwareUtils.directoryExists(path.toString(), instance.getHostName(), logger, config);
    } catch (IOException | CLU100 e) {
      logger.warnBoth(e.getMessage(), e);
      return false;
    }
  }

  public static boolean fileIsReadOnly(Path path,
                                       Instance instance,
                                       UpgLogger logger,
                                       CommonConfig config) {
    try {
      return !ClusterwareUtils.remoteFileIsWriteable(path.toString(), instance.getHostName(), logger, config);
    } catch (Exception e) {
      logger.warnBoth(e.getMessage(), e);
      return true;
    }
  }

  /**
   * On success this is the exact negation of fileIsReadOnly; on failure both methods report that
   * the file cannot be written.
   */
  public static boolean fileIsWriteable(Path path,
                                        Instance instance,
                                        UpgLogger logger,
                                        CommonConfig config) {
    try {
      return ClusterwareUtils.remoteFileIsWriteable(path.toString(), instance.getHostName(), logger, config);
    } catch (Exception e) {
      logger.warnBoth(e.getMessage(), e);
      return false;
    }
  }
}
