/*
 * Records whether the dispatcher's database is RAC by storing "Y" or "N" in the job context under
 * the rac key. An SQLException from the check leaves nothing stored.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class CheckRAC extends RACWork {

  private final Language lang = Language.getInstance();
  /**
   * Kept here as well as passed to RACWork, so action can reach the logger and the database.
   */
  private final DispatcherHelper dispatcherHelper;

  public CheckRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
    super(dispatcherHelper, selectDB);
    this.dispatcherHelper = dispatcherHelper;
  }

  @Override
  public void action() throws AutoUpgException {
    try {
      dispatcherHelper.getLogger().info(lang.entxt("CHECK_IF_IT_IS_RAC", dispatcherHelper.getDb()));
      if (dispatcherHelper.getDb().isRAC()) {
        addJobContext(ContextValues.rac.name(), "Y");
      } else {
        addJobContext(ContextValues.rac.name(), "N");
      }
    } catch (SQLException e) {
      dispatcherHelper.getLogger().info("RAC check failed: " + e.getMessage());
    }
  }
}
