/*
 * Flags a database that runs in FIPS mode while any encrypted tablespace uses an algorithm other
 * than AES128, AES192 or AES256. The constructor limits the check to sources from Version.V19 up
 * to but excluding Version.V23, outside PDBs, as an error-level precheck. checkCode then compares
 * two counts read as text.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This checks for tablespace encryption in fips related parameters and algorithm values.
 * FIPS supported values:
 * name = 'DBFIPS_140' AND value = 'TRUE';
 * name = '_use_fips_mode' AND value = 'TRUE';
 * encryptionalg = 'AES128';
 * encryptionalg = 'AES192';
 * encryptionalg = 'AES256';
 */
@CheckInfo(contact = "JDOE", fixable = false, 
  lastModified = "07/11/23")
public class tde_tsenc_non_aes_fips_in_use extends UpgradeCheck {

  public tde_tsenc_non_aes_fips_in_use(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Version.V19;
    maxExcVersion = Version.V23;
    introducedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    String paramQuery = String.join(" ", "select count(*)", "from sys.v$parameter",
      "where value = 'TRUE' AND ",
      "      (name = 'dbfips_140' OR name = '_use_fips_mode');");
    
    // Rows whose encryptionalg is NULL satisfy none of the != comparisons under SQL three-valued
    // logic, so they are not counted.
    String tsQuery = String.join(" ", "select count(*)", "from sys.v$encrypted_tablespaces",
      "where encryptionalg != 'AES128' AND",
      "      encryptionalg != 'AES192' AND",
      "      encryptionalg != 'AES256';");

    // If either count comes back null the check cannot decide and throws, using both raw results
    // joined by '#' as the message. A non-numeric result makes parseInt throw
    // NumberFormatException.
    String paramResult = sql.simpleQuery(paramQuery);
    String tsResult = sql.simpleQuery(tsQuery);
    if ((paramResult != null) && (tsResult != null)) {
      // FAILURE needs both counts above zero. For example, paramResult "1" with tsResult "0" gives
      // SUCCESS, because a non-AES tablespace only matters when a FIPS parameter is TRUE.
      if (Integer.parseInt(paramResult) > 0 && Integer.parseInt(tsResult) > 0 ) {
        return Action.newJavaResult("FAILURE");
      } else {
        return Action.newJavaResult("SUCCESS");
      }
    } else {
      throw new SQLException(paramResult + "#" + tsResult);
    }
  }
}
