/*
 * Runs the configured after-action for an upgrade config, with bilingual logging of whether one is
 * defined. A CommonException from the run is wrapped as UPG1511, and the consumer is called with
 * the given key either way.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.function.BiConsumer;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgAbortException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1511;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ActionUtils
{

  private ActionUtils()
  {

  }

  public static void execute(UpgradeConfig uc, UpgLogger logger, String key, BiConsumer<String, String> consumer)
    throws AutoUpgAbortException
  {
    // An undefined action returns here, before the try, so the consumer is not called in that
    // case.
    if (uc.getAfterAction().isUndefined())
    {
      logger.infoBoth("PAM_M1");
      return;
    }

    logger.infoBoth("PAM_M2", uc.getAfterAction().getScript(), uc.getAfterAction().isCritical());

    try
    {
      ActionsExecutor.runAfterAction(uc, logger);
    }
    catch (CommonException e)
    {
      // Converts the common failure into the abort-type UPG1511 that this method declares.
      throw new UPG1511(e);
    }
    // the consumer is notified whether the action succeeds or fails
    finally
    {
      consumer.accept(key, "nice");
    }
  }
}
