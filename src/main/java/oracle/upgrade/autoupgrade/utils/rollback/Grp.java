package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.GRP100;
import oracle.commons.utils.errors.GRP101;
import oracle.commons.utils.errors.GRP102;
import oracle.commons.utils.errors.GRP103;
import oracle.commons.utils.errors.GRP107;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * Guaranteed restore point of a job's database: creates it, drops it and flashes the
 * database back to it. The name of the restore point is kept in the job, under the
 * container it was created in, so that a later run or the restore of the job finds it.
 *
 * @param <CONFIG>  configuration of the job
 * @param <STAGE>   stages of the job
 * @param <CONTEXT> keys of the job context data
 * @param <JOB>     the job
 */
public abstract class Grp<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>,
    JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable
{
  /**
   * Prefix of the names given to new restore points
   */
  private static final String GRP_PREFIX = "GRP";

  /**
   * Time stamp part of the names given to new restore points
   */
  private static final DateTimeFormatter GRP_STAMP = DateTimeFormatter.ofPattern("yyMMddHHmmss");

  /**
   * Configuration of the job
   */
  protected final CONFIG config;

  /**
   * Runs the statements, from the source home or from the target home
   */
  protected final ExecuteSql executeSql;

  /**
   * @param config    configuration of the job
   * @param job       the job the restore point belongs to
   * @param logger    to use for logging
   * @param useSource true to run the statements from the source home, false from the target home
   */
  protected Grp(final CONFIG config, final JOB job, final UpgLogger logger, final boolean useSource)
  {
    super(job, logger);
    this.config = config;
    this.executeSql = useSource ? ExecuteSql.execFromSource(logger, config) : ExecuteSql.execFromTarget(logger, config);
  }

  /**
   * Creates a guaranteed restore point in the given container and records its name in the job.
   *
   * @param conName container to create the restore point in (CDB$ROOT, or the SID of a non-CDB)
   * @throws CommonException when the restore point can not be created
   */
  public void createGRP(final String conName) throws CommonException
  {
    logger.info(lang.entxt("START"));
    // A job run again keeps the restore point its first run created
    final String existing = getJob().getGrpName(config);
    if (existing != null && exists(conName, existing)) {
      logger.info(lang.entxt("LOG_ONE_VALUE", existing));
      logger.info(lang.entxt("END"));
      return;
    }
    final String grpName = String.format("%s_%d_%s", GRP_PREFIX, getJob().getJobId(),
        LocalDateTime.now().format(GRP_STAMP));
    try {
      executeSql.quickSQL(conName, String.format("CREATE RESTORE POINT %s GUARANTEE FLASHBACK DATABASE;", grpName));
    }
    catch (SQLException e) {
      throw new GRP100(e.getMessage());
    }
    if (!exists(conName, grpName)) {
      throw new GRP101();
    }
    addGrpName(grpKey(conName), grpName);
    logger.info(lang.entxt("END"));
  }

  /**
   * Drops the guaranteed restore point of the job and removes its name from the job.
   *
   * @param conName container the restore point was created in
   * @throws CommonException when the restore point can not be dropped
   */
  public void dropGRP(final String conName) throws CommonException
  {
    logger.info(lang.entxt("START"));
    final String grpName = getJob().getGrpName(config);
    if (grpName == null) {
      logger.info(lang.entxt("END"));
      return;
    }
    if (exists(conName, grpName)) {
      try {
        executeSql.quickSQL(conName, String.format("DROP RESTORE POINT %s;", grpName));
      }
      catch (SQLException e) {
        throw new GRP102(e);
      }
      if (exists(conName, grpName)) {
        throw new GRP102(null);
      }
    }
    rmGrpName(grpKey(conName));
    logger.info(lang.entxt("END"));
  }

  /**
   * Flashes the mounted database back to the guaranteed restore point of the job.
   *
   * @param conName CDB$ROOT for a container database, null otherwise
   * @throws CommonException when the job has no restore point or the flashback fails
   */
  public void restoreGRP(final String conName) throws CommonException
  {
    logger.info(lang.entxt("START"));
    final String grpName = getJob().getGrpName(config);
    if (grpName == null || !exists(conName, grpName)) {
      throw new GRP107(String.valueOf(grpName));
    }
    try {
      executeSql.quickSQL(conName, String.format("FLASHBACK DATABASE TO RESTORE POINT %s;", grpName));
    }
    catch (SQLException e) {
      throw new GRP103(e);
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Stops the statements running for the restore point.
   */
  public void killSwitch()
  {
    executeSql.stopAllSql();
  }

  @Override
  public void stopNow()
  {
    killSwitch();
  }

  /**
   * @param conName  container to look in
   * @param grpName  name of the restore point
   * @return true when the database holds a guaranteed restore point of that name
   */
  private boolean exists(final String conName, final String grpName)
  {
    final String count = executeSql.simpleQueryNoError(conName, String.format(
        "SELECT COUNT(*) FROM V$RESTORE_POINT WHERE NAME = '%s' AND GUARANTEE_FLASHBACK_DATABASE = 'YES';", grpName));
    return count != null && !"0".equals(count.trim());
  }

  /**
   * @param conName container named by the caller
   * @return key the job keeps the restore point under: CDB$ROOT for a CDB, the SID otherwise
   */
  private String grpKey(final String conName)
  {
    return config.isCdb() ? "CDB$ROOT" : (conName != null ? conName : config.getSid()).toUpperCase(Locale.ENGLISH);
  }
}
