/*
 * Runs a user action by passing its script to sh as a single argument. A factory chooses the
 * moment, global or per-config scope, and revert status. The constructor turns that choice into
 * one UserAction read from settings or the config. execute then calls the matching ScriptRunner
 * overload, with revert only on the per-config path.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;

class SHELLAction implements Executable
{

  private final CommonConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final UserAction action;
  private final boolean global;
  private final boolean revert;
  /**
   * Present only for global actions; per-config instances carry uc and a null settings.
   */
  private final CommonSettings<?, ?, ?> settings;

  private SHELLAction(CommonConfig uc,
                      CommonSettings<?, ?, ?> settings,
                      UpgLogger logger,
                      boolean before,
                      boolean global,
                      boolean revert)
  {
    this.revert = revert;
    this.uc = uc;
    this.before = before;
    this.logger = logger;
    this.global = global;
    this.settings = settings;

    // Global actions take before or after from settings and skip the revert split. Example:
    // global=false, before=true, revert=false reads uc.getBeforeAction().
    if (global)
    {
      if (before)
      {
        action = settings.getBeforeAction();
      }
      else
      {
        action = settings.getAfterAction();
      }
    }
    else
    {
      if (before)
      {
        if (revert)
        {
          action = uc.getRevertBeforeAction();
        }
        else
        {
          action = uc.getBeforeAction();
        }
      }
      else
      {
        if (revert)
        {
          action = uc.getRevertAfterAction();
        }
        else
        {
          action = uc.getAfterAction();
        }
      }
    }

  }

  /**
   * Plain per-config factories use revert=false; globalBeforeAction and globalAfterAction below
   * pass a null config instead.
   */
  static SHELLAction beforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new SHELLAction(uc, null, logger, true, false, false);
  }

  static SHELLAction afterAction(CommonConfig uc, UpgLogger logger)
  {
    return new SHELLAction(uc, null, logger, false, false, false);
  }

  static SHELLAction globalBeforeAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new SHELLAction(null, settings, logger, true, true, false);
  }

  static SHELLAction globalAfterAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new SHELLAction(null, settings, logger, false, true, false);
  }

  /**
   * Public revert factories: before=true with revert=true selects the config's revert-before
   * action.
   */
  public static SHELLAction revertBeforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new SHELLAction(uc, null, logger, true, false, true);
  }

  public static SHELLAction revertAfterAction(CommonConfig uc, UpgLogger logger)
  {
    return new SHELLAction(uc, null, logger, false, false, true);
  }

  @Override
  public void execute() throws CommonException
  {
    if (global)
    {
      // The script path is the single argument after "sh", so the list has two elements and no
      // shell flags.
      ScriptRunner.runScript(logger, before, settings, Arrays.asList("sh", action.getScript()));
    }
    else
    {
      // The per-config overload receives revert, so the same before value can mean either the
      // plain or the revert moment.
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("sh", action.getScript()), revert);
    }
  }
}
