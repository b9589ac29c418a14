/*
 * Decides whether APEX in the database is older than the release shipped with the server, in which
 * case a full APEX upgrade is reported. It reads the APEX server version from sys.registry$ and
 * compares it with the C_APEX_VERSION_4_DOTS value held by the engine. It returns FAILURE only
 * when the database version sorts lower.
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
  contact = "developer3",
  fixable = false,
  lastModified = "12/07/18"
)
public class apex_manual_upgrade extends UpgradeCheck {

  public apex_manual_upgrade(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    // Applies from release V18 onward, with no source-version bounds.
    this.introducedInRelease = Version.V18;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {

    List<String> tmp = this.sql.quickSQL(conName, "SELECT version FROM sys.registry$ WHERE cid = 'APEX' and namespace='SERVER';");
    
    if ( tmp.size() == 0 ) {
      // APEX not installed there is nothing to do
      return Action.newJavaResult("SUCCESS");
    }
    // Only the first returned row is compared; any further rows are ignored.
    String db_full_apex_version = tmp.get(0);
    String high_version_apex = this.engine.val("C_APEX_VERSION_4_DOTS");
    // Equal versions, or a newer database copy, fall through to SUCCESS.
    if ( UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex) < 0 ) {
      // the version of apex residing in the db is lower than the server apex version
      // so we need a full apex version
      return Action.newJavaResult("FAILURE");
    }
    // the version of apex in the db is the same or newer than the apex version shipped with the database server
    // so no full installation required
    return Action.newJavaResult("SUCCESS");
  }
}
