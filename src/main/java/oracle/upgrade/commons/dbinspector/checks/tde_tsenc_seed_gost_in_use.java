/*
 * Reports tablespaces encrypted with SEED128 or GOST256 in the container named by conName. It is
 * an error-level precheck for sources from Version.V19 up to but excluding Version.V23, and it may
 * also run in PDBs. checkCode first skips work options that plug in before upgrading without an
 * in-place upgrade, then runs one joined query and turns its rows into SUCCESS, FAILURE or a table
 * of findings.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This checks for tablespace encryption with SEED128 or GOST256.
 */
@CheckInfo(contact = "jdoe", fixable = false, lastModified = "05/30/23")
public class tde_tsenc_seed_gost_in_use extends UpgradeCheck {

  public tde_tsenc_seed_gost_in_use(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V19;
    maxExcVersion = Version.V23;
    introducedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    WorkOption workOption = uc.getWorkOption();
    // Both conditions are needed to skip, so an in-place upgrade always runs the query, whatever
    // pluginBeforeUpgrade returns.
    if (!workOption.isInPlaceUpgrade() && workOption.pluginBeforeUpgrade()) {
      return Action.newJavaResult("SUCCESS");
    }
    // Each row is one string: the container name and tablespace name, each cut to 30 characters,
    // joined with the algorithm by '#'. The con_id joins keep each tablespace paired with its own
    // container, and ordering by con_id groups the rows per container.
    String tblSpaceQuery =
    engine.assemble(
      "SELECT substr(dbcon.name, 1, 30) || '#' ||  substr(ts.name,1,30) || '#' || ets.encryptionalg ",
      "    FROM sys.v$encrypted_tablespaces ets, sys.v$tablespace ts, sys.v$containers dbcon ",
      "    WHERE ets.ts# = ts.ts# ",
      "    AND ts.con_id = ets.con_id ",
      "    AND ts.con_id = dbcon.con_id ",
      "    AND ets.con_id = dbcon.con_id ",
      "    AND (ets.ENCRYPTIONALG = 'SEED128' OR ets.ENCRYPTIONALG = 'GOST256') ",
      "    ORDER BY ts.con_id;"
    );

    List<String> queryResult = sql.quickSQL(conName, tblSpaceQuery);
    // A null list means the query gave no usable result; it is logged under message key DBLV_M4
    // with the class name and reported as FAILURE. An empty list instead means no tablespace
    // matched.
    if (queryResult == null) {
      logger.error(lang.txt("DBLV_M4", Utilities.getClassName(getClass())));
      return Action.newJavaResult("FAILURE");
    } else if (queryResult.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    } else {
      // Report at most the first 10 tablespaces
      List<String> listWith10Elements = queryResult.stream()
              .limit(10)
              .collect(Collectors.toList());
      // The returned text is the table itself rather than SUCCESS. For 25 matching rows only the
      // first 10 appear, under a Container, Tablespace and Encryption header whose columns are
      // joined by DELIMITER_CHAR.
      String tableValues = engine.serializeTable(listWith10Elements, DELIMITER_CHAR, 
        String.format("Container%sTablespace%sEncryption", DELIMITER_CHAR, DELIMITER_CHAR));
      return Action.newJavaResult(tableValues);
    }
  }
}
