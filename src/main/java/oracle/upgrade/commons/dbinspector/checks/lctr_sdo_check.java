/*
 * Warns before upgrade when SteadyUtils reports that SDO still has to be installed in the given
 * container. It prints a manual-install hint and a guide title separated by '#', and the wording
 * depends on the source version.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.SteadyUtils;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mbrown", fixable = false, lastModified = "01/30/23")
public class lctr_sdo_check extends UpgradeCheck {

  /**
   * WARNING-level precheck that runs per PDB, for sources from V19 inclusive to V23 exclusive.
   */
  public lctr_sdo_check(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V19;
    maxExcVersion = Version.V23;
    introducedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws Exception {
    String install_19 = "Manually Installing Spatial and Graph";
    String install_21 = "Manually Installing Spatial";
    // The doubled apostrophe escapes a single quote inside the PL/SQL string literal these values
    // are pasted into.
    String guide_19   = "Oracle Spatial and Graph Developer''s Guide";
    String guide_21   = "Oracle Spatial Developer''s Guide";

    String out_put = "    DBMS_OUTPUT.PUT_LINE('" + install_19 + "#" + guide_19 +"');";
    // Sources at V21 or later get the shorter titles; a V19 source keeps the first message.
    if (Utilities.cmpVersions(uc.getSourceVersion(), Version.V21) >= 0) {
      out_put = "    DBMS_OUTPUT.PUT_LINE('" + install_21 + "#" + guide_21 +"');";
    }

    // The decision is made in Java and inlined as the literal TRUE or FALSE, so the PL/SQL IF only
    // chooses which line to print.
    String SDOtoBeInstalled = SteadyUtils.isSDOtoBeInstalled(uc, sql, logger, conName) ? "TRUE" : "FALSE";
    String checkCode = engine.assemble(
        "BEGIN",
        "",
        "  IF (" + SDOtoBeInstalled + ")",
        "  THEN",
        out_put,
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  END IF;",
        "END;",
        "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
