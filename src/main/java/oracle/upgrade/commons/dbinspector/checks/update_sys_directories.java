/*
 * Checks, after datapatch, whether any directory object still has a path under the source Oracle
 * home or source base, and can repair them by running utlfixdirs.sql from the target home.
 * checkCode builds the home and base prefixes from the config. When the homes match or the source
 * home is unknown, it reads the ORACLE_BASE and ORACLE_HOME directory entries from dba_directories
 * instead. It then splices the prefixes into a PL/SQL count that prints SUCCESS or FAILURE.
 * fixUpCode runs the script only when run is true and logs whatever the script prints.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * This check ensures that the directories of sys is running under the correct path i.e. ORACLE_BASE, ORACLE_HOME
 */
@CheckInfo(
        contact = "devowner1",
        fixable = true,
        lastModified = "06/22/23"
)

public class update_sys_directories<CONFIG extends CommonConfig,
  STAGE extends Enum<STAGE> & StageMethods,
  CONTEXT extends Enum<CONTEXT>,
  JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
  /**
   * Sets no version bounds and marks the check as PDB compatible and fixable. It runs in the
   * DATAPATCH scope at postchecks, with the root processed last. Fixes run serially, and a finding
   * is a warning.
   */
  @SuppressWarnings("unchecked")
  public update_sys_directories(
          final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    this.PDBCompatible            = true;
    this.fixable                  = true;
    this.minIncVersion            = Constants.NONE;
    this.maxExcVersion            = Constants.NONE;
    this.rootOrder                = RootOrder.ROOTLAST;
    this.runScope                 = CommonRunScope.DATAPATCH;
    this.serialFixUp              = true;
    this.stage                    = StageMapper.CommonStage.POSTCHECKS;
    this.severity                 = Severity.WARNING;
    
  }

  @Override
  public Action checkCode(final String oh, final String conName)
          throws SQLException {
    final var targetBase = config.getTargetBase();
    final var sourceBase = config.getSourceBase();
    // Not final because it is replaced below with the home read from the database, or with "N/A".
    var sourceHome = config.getSourceHome();
    // in case the source and target are the same this is true
    String basePath = "  OR d.directory_path = 'N/A'";
    String targetHome = config.getTargetHome(); 

    // we need to check if the bases exist in the first place before we dig deeper
    if (!targetBase.equals(sourceBase) && !sourceBase.equals("N/A")) {
      basePath = "  OR d.directory_path like '" + sourceBase.replace("'", "''") + "%'";
    }
    
    /*
    We want to check that the direcotoy path is not targetHome if this is the case we want to apply the fix
    to the home without taking into account the change of the home as well
     */
    if (targetHome.equals(sourceHome) || sourceHome.equals("N/A")) {
      final String originalBase = "SELECT directory_path "
  		+ "FROM dba_directories "
  		+ "WHERE directory_name = 'ORACLE_BASE';";
      final String originalHome = "SELECT directory_path "
  		+ "FROM dba_directories "
  		+ "WHERE directory_name = 'ORACLE_HOME';";
      final String sourceBaseFromQuery = sql.simpleQueryNoError(originalBase);
      final String sourceHomeFromQuery = sql.simpleQueryNoError(originalHome);
      
      // A null or empty query result leaves basePath as it was set above.
      if (sourceBaseFromQuery != null && !sourceBaseFromQuery.isEmpty()) {
        // A stored base that differs from the configured target base becomes the stale prefix. An
        // equal one falls back to the neutral N/A clause.
        if (!sourceBaseFromQuery.equals(targetBase)) {
          basePath = "  OR d.directory_path like '" + sourceBaseFromQuery.replace("'", "''") + "%'";
        } else {
          basePath = "  OR d.directory_path = 'N/A'";
        }
      }
      if (sourceHomeFromQuery != null && !sourceHomeFromQuery.isEmpty()) {
        // If ORACLE_HOME already points to the target home, nothing needs fixing. sourceHome
        // becomes "N/A", so the home pattern is like 'N/A%', and the base clause is neutralised
        // too.
        if (sourceHomeFromQuery.equals(targetHome)) { 
          sourceHome = "N/A";
          basePath = "  OR d.directory_path = 'N/A'";
        } else {
          sourceHome = sourceHomeFromQuery;
        }
      }
    }
    
    // check if there is any repeats of the source base or source home
    final var checkCode = engine.assemble("DECLARE",
      "  rows number;",
      "BEGIN",
      "SELECT count(1) INTO rows FROM dba_directories d, dba_objects o",
      "  WHERE d.directory_name = o.object_name AND ",
      "  o.object_type = 'DIRECTORY' AND d.owner = o.owner AND",
      "  (d.directory_path like '" + sourceHome.replace("'", "''") + "%'",
      basePath + ");",
      "    ",
      "  IF (rows = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
  
  @Override
  public Action fixUpCode(final String oh, final String conName,
          final boolean run) throws SQLException, IO100 {
    // A dry call (run false) only returns the Java-fix marker and executes nothing.
    if (!run) {
      return Action.newJavaFix();
    }

    final var scriptName = "utlfixdirs.sql";
    // The directory <target home>/rdbms/admin, joined with the platform file separator, is passed
    // to the engine along with the script name to resolve the script to run.
    final var localScript = String.join(Constants.FILE_SEP, config.getTargetHome(), "rdbms", "admin");
    final var utlFixDirs = "@@" + engine.getScriptToExecute(scriptName, localScript);
    List<String> result;
    result = sql.quickSQL(conName, utlFixDirs);
    // The script's output lines are logged joined by newlines, or as "N/A" when it printed
    // nothing.
    if (result.size() > 0) {
      logger.info(lang.entxt("LOG_TWO_VALUES", scriptName, String.join(Constants.NEW_LINE, result)));
    } else {
      logger.info(lang.entxt("LOG_TWO_VALUES", scriptName, "N/A"));
    }
    return Action.newJavaFix();
  }
}
