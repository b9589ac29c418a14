package oracle.commonx.rollback;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;

/**
 * This implements the execution of user-defined actions for the revert operation. The action is passed to ActionsExecutor.
 *
 */
public class ExecuteRevertAction 
{
  private static final Language lang = Language.getInstance();

  private ExecuteRevertAction()
  {
  }

  /**
   * Runs the DB revert-before action defined in the config file for currently running job.
   * 
   * @param config
   * @param job
   * @param context
   * @param logger
   */
  public static void runRevertBeforeAction(CommonConfig config, CommonJob<?,?,?> job, String context, UpgLogger logger) 
  {
    logger.info("START");

    if (!job.getJobContext(context).isPresent()) 
    {
      logger.info(lang.entxt("PAM_M10", job.getJobId()));
      return;
    }
    
    UserAction action = config.getRevertBeforeAction();

    if (action.isUndefined()) 
    {
      logger.infoBoth("PAM_M6");
      return;
    }

    try 
    {
      logger.infoBoth("PAM_M8", action.getScript(), action.isCritical());
      ActionsExecutor.runRevertBeforeAction(config, logger);
    } 
    catch (CommonException e)
    {
      logger.error(e.getMessage(), e);
      if (action.isCritical())
      {
        throw new IllegalStateException(e);
      }
    }
    logger.info("END");
  }

  /**
   * Runs the DB revert-after action defined in the config file for the currently running job.
   * 
   * @param config
   * @param job
   * @param context
   * @param logger
   */
  public static void runRevertAfterAction(CommonConfig config, CommonJob<?,?,?> job, String context, UpgLogger logger) 
  {
    logger.info("START");
    
    if (!job.getJobContext(context).isPresent()) 
    {
      logger.info(lang.entxt("PAM_M9", job.getJobId()));
      return;
    }
    
    UserAction action = config.getRevertAfterAction();
    if (action.isUndefined()) 
    {
      logger.infoBoth("PAM_M5");
      return;
    }

    try 
    {
      logger.infoBoth("PAM_M7", action.getScript(), action.isCritical());
      ActionsExecutor.runRevertAfterAction(config, logger);
    } 
    catch (CommonException e)
    {
      logger.error(e.getMessage(), e);
      if (action.isCritical())
      {
        throw new IllegalStateException(e);
      }
    }
    logger.info("END");
  }
}
