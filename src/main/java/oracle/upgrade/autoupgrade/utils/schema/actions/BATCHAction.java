/*
 * Runs a user action as a Windows batch command, passing the script to cmd /c. Each instance is
 * fixed at creation to one of six cases: per-config before, after, revert-before or revert-after,
 * or global before or after. The constructor picks the matching UserAction once. execute then
 * hands the command line to ScriptRunner, using the settings overload for global actions and the
 * config overload with the revert flag otherwise.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;

class BATCHAction implements Executable
{

  private final CommonConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final UserAction action;
  private final boolean global;
  private final boolean revert;
  /**
   * Exactly one of uc and settings is set. The factories pass null for settings on per-config
   * actions and null for uc on global ones.
   */
  private final CommonSettings<?, ?, ?> settings;

  private BATCHAction(CommonConfig uc,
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

    // When global is true, revert is ignored, since settings hold only before and after actions.
    // Example: before=false, global=false, revert=true selects uc.getRevertAfterAction().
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
   * Factories fix the flag triple (before, global, revert); beforeAction is (true, false, false).
   */
  static BATCHAction beforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new BATCHAction(uc, null, logger, true, false, false);
  }

  static BATCHAction afterAction(CommonConfig uc, UpgLogger logger)
  {
    return new BATCHAction(uc, null, logger, false, false, false);
  }

  static BATCHAction globalBeforeAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new BATCHAction(null, settings, logger, true, true, false);
  }

  static BATCHAction globalAfterAction(CommonSettings<?, ?, ?> settings, UpgLogger logger)
  {
    return new BATCHAction(null, settings, logger, false, true, false);
  }

  /**
   * Revert factories set revert=true with global=false; these two are public, while the others are
   * package-private.
   */
  public static BATCHAction revertBeforeAction(CommonConfig uc, UpgLogger logger)
  {
    return new BATCHAction(uc, null, logger, true, false, true);
  }

  public static BATCHAction revertAfterAction(CommonConfig uc, UpgLogger logger)
  {
    return new BATCHAction(uc, null, logger, false, false, true);
  }

  @Override
  public void execute() throws CommonException
  {
    if (global)
    {
      // Global runs use the overload without a revert flag, because global actions have no revert
      // variant.
      ScriptRunner.runScript(logger, before, settings, Arrays.asList("cmd", "/c", action.getScript()));
    }
    else
    {
      // Builds the argument list as "cmd", "/c" and the script, with the script as one element, so
      // ScriptRunner receives three arguments.
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("cmd", "/c", action.getScript()), revert);
    }

  }
}
