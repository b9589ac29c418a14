/*
 * Groups the state items to adjust around an upgrade, which here is one ConcurrentStat, and runs
 * them in two halves. fixStateOnSource is called by the caller, and resetStateOnTarget runs as the
 * post-upgrade step through executeStep. The status and exception fields record only the outcome
 * of the reset, and getDetails and getENDetails report it in the local language and in English.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1513;
import oracle.upgrade.autoupgrade.utils.errors.UPG1708;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DBState extends BackBone implements PostUpgradeStep {
  private final List<DBStateItem> dbStateItems = new ArrayList<>();
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  // Post Upgrade values
  private PostActions.PostStatus dbstateStatus;
  private AutoUpgException dbstateException;

  public DBState(final int jobid, final UpgradeConfig upgcfg, final UpgLogger logger) {
    super(jobid);
    this.logger = logger;
    dbstateStatus = PostActions.PostStatus.PENDING;
    dbstateException = null;

    // ConcurrentStat reads or loads its values in its constructor, so its IllegalArgumentException
    // comes out of this constructor.
    dbStateItems.add(new ConcurrentStat(jobid, upgcfg, logger));
  }

  public void fixStateOnSource() throws AutoUpgException {
    logger.info(lang.entxt("DBS_SAVING_MSG"));
    boolean fixResult = true;
    for(final DBStateItem item : dbStateItems) {
      // The item call comes first so every item runs even after one has failed.
      fixResult = item.fixStateOnSource() && fixResult;
    }
    // A failure on the source throws UPG1708 but leaves the post-upgrade status unchanged.
    if(!fixResult) {
      final UPG1708 upg1708 = new UPG1708();
      upg1708.setStatusErrorMsg(upg1708.getCustomCause(false));
      throw upg1708;
    }
  }

  private void resetStateOnTarget() throws AutoUpgException {
    logger.info(lang.entxt("DBS_RESETTING_MSG"));
    boolean resetResult = true;
    for(final DBStateItem item : dbStateItems) {
      resetResult = item.resetStateOnTarget() && resetResult;
    }
    if(!resetResult) {
      // Status and exception are stored before the throw so getDetails can still describe the
      // failure after the step has ended.
      dbstateStatus = PostActions.PostStatus.FAILURE;
      final UPG1513 upg1513 = new UPG1513();
      upg1513.setStatusErrorMsg(upg1513.getCustomMsg());
      dbstateException = upg1513;
      throw upg1513;
    }
    dbstateStatus = PostActions.PostStatus.SUCCESS;
  }

  @Override
  public void executeStep() throws AutoUpgException {
    resetStateOnTarget();
  }

  @Override
  public String getMessage() {
    return lang.txt("DBS_POSTUPGRADE_MSG");
  }

  @Override
  public String getDetails() {
    final String details;
    // In the FAILURE case the exception text is used; it is set together with FAILURE in
    // resetStateOnTarget.
    if(dbstateStatus == PostActions.PostStatus.FAILURE) {
      details = lang.txt("DBS_POSTUPGRADE_DETAILS", lang.txt(dbstateStatus.name()), dbstateException.toString());
    } else {
      details = lang.txt("DBS_POSTUPGRADE_DETAILS_NONE", lang.txt(dbstateStatus.name()));
    }
    return details;
  }

  @Override
  public String getENDetails() {
    final String details;
    if(dbstateStatus == PostActions.PostStatus.FAILURE) {
      details = lang.entxt("DBS_POSTUPGRADE_DETAILS", lang.entxt(dbstateStatus.name()), dbstateException.toString());
    } else {
      details = lang.entxt("DBS_POSTUPGRADE_DETAILS_NONE", lang.entxt(dbstateStatus.name()));
    }
    return details;
  }
}
