/*
 * Builds a PL/SQL block that looks for the AMD component in sys.registry$, and as a fixup runs
 * catnoamd.sql from the target home. checkCode only returns the block for the engine to execute.
 * fixUpCode does nothing unless run is true.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact     = "DEVELOPER2",
    fixable     = true,
    lastModified= "05/13/17"
)
public class amd_exists extends UpgradeCheck {

  public amd_exists(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // n_status stays -1 when the lookup raises any error, including when no row exists, so a
    // missing AMD prints SUCCESS. The final DBMS_OUTPUT line is printed on every path, so a
    // database without AMD emits both lines.
    String checkCode = engine.assemble(
        "DECLARE",
        "  n_status NUMBER := -1;",
        "BEGIN",
        "  --",
        "  -- Is AMD around?",
        "  --",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "       'SELECT  status FROM sys.registry$ WHERE cid=''AMD''",
        "          AND namespace=''SERVER'''",
        "       INTO n_status;",
        "  EXCEPTION",
        "      WHEN OTHERS THEN NULL; -- AMD not in registry",
        "  END;",
        "",
        "  IF (n_status = -1) THEN",
        "    -- AMD not in registry",
        "    -- or output is XML, return success",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  END IF;",
        "",
        "  --",
        "  -- This is a manual only check",
        "  --",
        "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException, IO100 { 
    // With run false only the fix action is returned and no script executes.
    if ( !run ) {
      return Action.newJavaFix();
    }
    String scriptName = "catnoamd.sql";
    // Directory handed to getScriptToExecute is <target home>/olap/admin, joined with the platform
    // file separator.
    String localScript = String.join(Constants.FILE_SEP, this.uc.getTargetHome(),"olap","admin");
    String catnoamd = "@@" + engine.getScriptToExecute(scriptName, localScript);
    this.runNotReRunnableScript(catnoamd, conName);  
    
    
    return Action.newJavaFix();
  }
  
}
