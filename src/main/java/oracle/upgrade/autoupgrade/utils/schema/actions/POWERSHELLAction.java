/*
 * Runs a user action by calling powershell.exe with the script path as its single argument. A
 * factory fixes the action's moment, whether it is global, and whether it is a revert action. The
 * constructor uses these to pick the UserAction from settings or from the config. execute passes
 * the command to ScriptRunner, and only the per-config call carries the revert flag, which this
 * class stores in the field reverse.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;

class POWERSHELLAction implements Executable
{

  private final CommonConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final UserAction action;
  private final boolean global;
  /**
   * Plays the same role as revert in the sibling action classes and is passed to ScriptRunner
   * under that meaning.
   */
  private final boolean reverse;
  /**
   * Null for per-config instances, which use uc instead; uc is null for global ones.
   */
  private final CommonSettings<?, ?, ?> settings;

  private POWERSHELLAction(CommonConfig uc,
                           CommonSettings<?, ?, ?> settings,
                           UpgLogger logger,
                           boolean before,
                           boolean global,
                           boolean reverse)
  {
    this.reverse = reverse;
    this.uc = uc;
    this.before = before;
    this.logger = logger;
    this.global = global;
    this.settings = settings;

    // Selection order is global, then before, then reverse. Example: global=true, before=false
    // reads settings.getAfterAction() whatever reverse holds.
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
        if (reverse)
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
        if (reverse)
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
   * Flags passed as (before, global, reverse): beforeAction is (true, false, false), and
   * afterAction below is (false, false, false).
   */
  static POWERSHELLAction beforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new POWERSHELLAction(uc, null, logger, true, false, false);
  }

  static POWERSHELLAction afterAction(CommonConfig uc, UpgLogger logger)
  {
    return new POWERSHELLAction(uc, null, logger, false, false, false);
  }

  static POWERSHELLAction globalBeforeAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new POWERSHELLAction(null, settings, logger, true, true, false);
  }

  static POWERSHELLAction globalAfterAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new POWERSHELLAction(null, settings, logger, false, true, false);
  }

  /**
   * The revert factories are public, unlike the rest; each sets reverse=true with a per-config
   * source.
   */
  public static POWERSHELLAction revertAfterAction(CommonConfig uc, UpgLogger logger)
  {
    return new POWERSHELLAction(uc, null, logger, false, false, true);
  }

  public static POWERSHELLAction revertBeforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new POWERSHELLAction(uc, null, logger, true, false, true);
  }

  @Override
  public void execute() throws CommonException
  {
    if (global)
    {
      // The command list holds two elements, "powershell.exe" and the script, with no extra
      // switches before the script.
      ScriptRunner.runScript(logger, before, settings, Arrays.asList("powershell.exe", action.getScript()));
    }
    else
    {
      // Per-config runs pass reverse so ScriptRunner can separate revert moments from plain ones.
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("powershell.exe", action.getScript()), reverse);
    }
  }
}
