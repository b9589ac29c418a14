/*
 * Runs a user action through cmd /c, building the same command as BATCHAction. The factory used at
 * creation fixes whether it is a before or after action, per-config or global, and plain or
 * revert. That choice picks the UserAction in the constructor and the ScriptRunner overload in
 * execute.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;

class CMDAction implements Executable
{

  private final CommonConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final boolean revert;
  private final boolean global;
  private final UserAction action;
  /**
   * Set only for global actions; uc is null then. For per-config actions the reverse holds.
   */
  private final CommonSettings<?, ?, ?> settings;

  private CMDAction(CommonConfig uc,
                    CommonSettings<?, ?, ?> settings,
                    UpgLogger logger,
                    boolean before,
                    boolean global,
                    boolean revert)
  {
    this.uc = uc;
    this.revert = revert;
    this.before = before;
    this.logger = logger;
    this.global = global;
    this.settings = settings;

    // The global branch reads settings and never looks at revert. The per-config branch splits on
    // before and then on revert. Example: before=true, revert=true reads
    // uc.getRevertBeforeAction().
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
   * Revert factories pass global=false, so revert actions always come from the config, never from
   * settings.
   */
  static CMDAction revertBeforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new CMDAction(uc, null, logger, true, false, true);
  }

  static CMDAction revertAfterAction(CommonConfig uc, UpgLogger logger)
  {
    return new CMDAction(uc, null, logger, false, false, true);
  }

  static CMDAction beforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new CMDAction(uc, null, logger, true, false, false);
  }

  static CMDAction afterAction(CommonConfig uc, UpgLogger logger)
  {
    return new CMDAction(uc, null, logger, false, false, false);
  }

  /**
   * Global factories pass a null config and revert=false, so execute takes the settings overload.
   */
  static CMDAction globalBeforeAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new CMDAction(null, settings, logger, true, true, false);
  }

  static CMDAction globalAfterAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new CMDAction(null, settings, logger, false, true, false);
  }

  @Override
  public void execute() throws CommonException
  {
    // The global flag must match the non-null source chosen at creation; otherwise the overload
    // would receive a null config or settings.
    if (global)
    {
      ScriptRunner.runScript(logger, before, settings, Arrays.asList("cmd", "/c", action.getScript()));
    }
    else
    {
      // The revert flag goes to ScriptRunner alongside before, so the runner can tell all four
      // per-config moments apart.
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("cmd", "/c", action.getScript()), revert);
    }
  }
}
