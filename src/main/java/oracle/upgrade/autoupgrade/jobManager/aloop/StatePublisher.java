/*
 * Periodic event that serializes a snapshot of the shared jobs table to the state buffer file
 * under the config files base. It runs every 20 seconds with no extra delay, and save can also be
 * called directly. Each save copies the table, logs it and writes it, and any exception is logged
 * as a warning.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonSettings;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;

public class StatePublisher extends TimerEvent {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Path pathToSerialize;
  private final Map<Integer, ?> jobsTable;

  public StatePublisher(CommonSettings<?, ?, ?> settings,
                          Map<Integer, ?> jobsTable) {
    this.logger = new UpgLoggerBuilder(settings.getGlobalLogsDir())
        .newAppender("state_publisher.log")
        .shareIncidentLoggers(settings.getLogger())
        .create();
    this.pathToSerialize =
        Paths.get(settings.getConfigFilesBase(), Parameters.STATE_BUFFER.val());
    this.jobsTable = jobsTable;
  }

  @Override
  public int timer() {
    return 20;
  }

  @Override
  int initialDelay() {
    return 0;
  }

  @Override
  public void run() {
    save();
  }

  public void save() {
    logger.info(lang.entxt("START"));
    try {
      // Locking on this keeps a direct save and a scheduled run from writing the file at the same
      // time.
      synchronized (this) {
        // ConcurrentHashMap rejects null keys and values, so a null entry makes this copy throw;
        // the warning below is logged and nothing is written.
        Map<Integer, ?> mapToSerialize = new ConcurrentHashMap<>(jobsTable);
        logger.info(lang.entxt("RUM_MX_M8", mapToSerialize.toString()));
        logger.info(lang.entxt("RUM_MX_M6", mapToSerialize.size(),
            pathToSerialize.toString()));

        ObjectSerializer.serialize(
          mapToSerialize,
          pathToSerialize.toString(),
          logger
        );
      }
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));

  }
}
