package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.sql.SQLException;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.ACT100;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.sql.ExecuteSql;

/**
 * A user action that is a SQL script, run by SQL*Plus in the database: the one run before the job
 * from the source home, the one run after it from the target home, and their reverts (run when the
 * job is restored) from the source home.
 */
class SQLAction implements Executable
{
  private static final Language lang = Language.getInstance();

  private final CommonConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final boolean revert;
  private final UserAction action;

  private SQLAction(CommonConfig uc, UpgLogger logger, boolean before, boolean revert)
  {
    this.uc = uc;
    this.logger = logger;
    this.before = before;
    this.revert = revert;
    if (before)
    {
      action = revert ? uc.getRevertBeforeAction() : uc.getBeforeAction();
    }
    else
    {
      action = revert ? uc.getRevertAfterAction() : uc.getAfterAction();
    }
  }

  static SQLAction beforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new SQLAction(uc, logger, true, false);
  }

  static SQLAction afterAction(CommonConfig uc, UpgLogger logger)
  {
    return new SQLAction(uc, logger, false, false);
  }

  static SQLAction revertBeforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new SQLAction(uc, logger, true, true);
  }

  static SQLAction revertAfterAction(CommonConfig uc, UpgLogger logger)
  {
    return new SQLAction(uc, logger, false, true);
  }

  @Override
  public void execute() throws CommonException
  {
    logger.info(lang.entxt("START"));
    final ExecuteSql sql = (before || revert) ? ExecuteSql.execFromSource(logger, uc)
        : ExecuteSql.execFromTarget(logger, uc);
    final String script = action.getScript().startsWith("@") ? action.getScript() : "@" + action.getScript();
    try
    {
      sql.quickSQL(null, script).forEach(logger::info);
    }
    catch (SQLException e)
    {
      if (action.isCritical())
      {
        logger.error(e.getMessage(), e);
        throw new ACT100(action);
      }
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
}
