package oracle.upgrade.commons.helpers;

import java.util.Map;
import java.util.TreeMap;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Writes to the log of a job what the job is when its dispatcher starts: its identity and stage,
 * and, for a job that resumes (its stage is no longer the first one), the context kept from the
 * previous run.
 *
 * @param <STAGE> stage of the job
 */
public class JobLogger<STAGE extends Enum<STAGE>> {

  private final CommonJob<STAGE, ?, ?> job;
  private final CommonConfig config;
  private final UpgLogger logger;
  private final STAGE firstStage;
  private final Language lang = Language.getInstance();

  /**
   * @param job        job to log
   * @param config     configuration of the job
   * @param logger     logger of the job
   * @param firstStage stage a new job starts in
   */
  public JobLogger(CommonJob<STAGE, ?, ?> job, CommonConfig config, UpgLogger logger, STAGE firstStage) {
    this.job = job;
    this.config = config;
    this.logger = logger;
    this.firstStage = firstStage;
  }

  /**
   * Write the details of the job to its log.
   */
  public void log() {
    logger.info(lang.entxt("AUD_3", job.getJobId(), job.getOracleSid()));
    logger.info(lang.entxt("JM_JOB_UPDATE", job.toString()));
    logger.info(lang.entxt("LOG_TWO_VALUES", config.getDbName(), config.isCdb() ? config.getPdbList() : config.getSid()));
    if (job.getStage() != null && job.getStage() != firstStage) {
      final Map<String, String> context = new TreeMap<>(job.getFullContextTable());
      context.forEach((key, value) -> logger.info(lang.entxt("LOG_TWO_VALUES", key, value)));
    }
  }
}
