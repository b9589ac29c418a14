/*
 * Informational precheck that tells the user APEX will be upgraded. It reads the APEX version from
 * sys.registry$. When cmpVersions at level 1 puts it below C_APEX_VERSION_4_DOTS, it returns both
 * versions joined by '#'. Absent APEX, or a version that is not lower, gives SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "developer4",
  fixable = false,
  lastModified = "12/07/18"
)
public class apex_upgrade_msg extends UpgradeCheck {

  public apex_upgrade_msg(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    // Dropped from release V18, as apex_patch is.
    this.removedInRelease = Version.V18;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {

    List<String> tmp = this.sql.quickSQL(conName, "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
    
    if ( tmp.size() == 0 ) {
      // APEX not installed there is nothing to do
      return Action.newJavaResult("SUCCESS");
    }
    String high_version_apex = this.engine.val("C_APEX_VERSION_4_DOTS");
    String db_full_apex_version = tmp.get(0);
    // Uses the same level-1 comparison as apex_patch, so the two checks agree on when a full
    // upgrade happens.
    boolean apex_will_be_upgraded = UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex, 1) < 0;
    if (apex_will_be_upgraded) {
      // if APEX is going to be upgraded
      String result = db_full_apex_version + "#" + high_version_apex;
      return Action.newJavaResult(result);
    }
    // apex not going to be upgraded
    return Action.newJavaResult("SUCCESS");
  }
}
