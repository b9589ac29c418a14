/*
 * Fails when the cluster information reports the database as a clusterware resource, and succeeds
 * otherwise. The check is pure Java, issues no SQL and offers no fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Reports a failure when the database is registered as a clusterware resource.
 *
 * Fixup
 * -----
 * None.
 */
@CheckInfo(
    contact     = "DEVELOPER1",
    fixable     = false,
    lastModified= "06/06/24"
)
public class ahf_compliance extends UpgradeCheck {

  public ahf_compliance(ChecksEngine engine) {
    super(engine);
    // Marked not PDB-compatible, and it reports at INFO severity even when the result is FAILURE.
    this.PDBCompatible = false;
    this.fixable = false;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The outcome depends only on isClusterwareResource; oh and conName are not used.
    if ( uc.getRACInfo().isClusterwareResource() == false ) {
      return Action.newJavaResult("SUCCESS");
    } else {
      return Action.newJavaResult("FAILURE");
    }

  }
  
  
}
