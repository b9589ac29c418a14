/*
 * Post-upgrade check that reports when APEX in the database matches the server's version at the
 * coarse comparison level yet trails it at the fine level. It compares the registry version with
 * C_APEX_VERSION_4_DOTS twice through cmpVersions, passing 1 and then 4 as the third argument. It
 * returns a '#'-joined message only in that middle case.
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
public class apex_patch extends UpgradeCheck {

  public apex_patch(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    // Retired from release V18 onward, the release where apex_manual_upgrade starts.
    this.removedInRelease = Version.V18;
    this.stage = Stage.POSTCHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {

    List<String> tmp = this.sql.quickSQL(conName, "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
    
    if ( tmp.size() == 0 ) {
      // APEX not installed there is nothing to do
      return Action.newJavaResult("SUCCESS");
    }
    String db_full_apex_version = tmp.get(0);
    String high_version_apex = this.engine.val("C_APEX_VERSION_4_DOTS");
    boolean apex_will_be_upgraded = UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex, 1) < 0;
    boolean apex_patch_level_met = UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex, 4) >= 0;
    // Three outcomes: lower at level 1 means a full upgrade follows, so SUCCESS; equal or higher
    // at level 4 means the patch level is met, so SUCCESS; only the remaining case reports.
    if (!apex_will_be_upgraded && !apex_patch_level_met) {
      // db and server are at the same version but the server patch level is higher than the one in the db
      String result = this.engine.val("DB_VERSION_4_DOTS") + "#" + high_version_apex + "#" + UpgradeUtilities.convert_version_to_n_dots(high_version_apex,1) + "#" + db_full_apex_version;
      return Action.newJavaResult(result);
    }
    // if server version is higher than DB, full install will be done, so the patchset is not required
    // also means that if server version is same as db, patchset version is higher or equal than the minimum required
    return Action.newJavaResult("SUCCESS");
  }
}
