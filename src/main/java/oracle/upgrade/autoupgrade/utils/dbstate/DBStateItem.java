/*
 * Base for one piece of database state that is changed on the source and restored on the target.
 * Subclasses return false, rather than throwing, to report a failed fix or reset, and DBState
 * combines these results.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

abstract class DBStateItem extends BackBone {
  final UpgradeConfig upgcfg;
  final UpgLogger logger;
  final Language lang = Language.getInstance();

  DBStateItem(final int jobid, final UpgradeConfig upgcfg, final UpgLogger logger) {
    super(jobid);
    this.upgcfg = upgcfg;
    this.logger = logger;
  }

  abstract boolean fixStateOnSource() throws AutoUpgException;
  abstract boolean resetStateOnTarget() throws AutoUpgException;
}
