/*
 * Reports when TDE is active but ChecksUtils.tdeWalletRootOk finds the wallet configuration
 * lacking. It is an error-level precheck introduced for Version.V23 that does not run in PDBs.
 * checkCode passes early for a plug-in-before-upgrade work option without in-place upgrade, then
 * counts activated master keys. Only when at least one key exists does it consult tdeWalletRootOk.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This checks, when TDE is in use, if WALLET_ROOT or TDE_CONFIGURATION parameter are set
 */
@CheckInfo(contact = "asmith", fixable = false, 
  lastModified = "05/05/23")
public class tde_wallet_root_not_in_use extends UpgradeCheck {

  public tde_wallet_root_not_in_use(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    introducedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    WorkOption workOption = uc.getWorkOption();
    if (!workOption.isInPlaceUpgrade() && workOption.pluginBeforeUpgrade()) {
      return Action.newJavaResult("SUCCESS");
    }

    String tdeQuery = String.join(Constants.NEW_LINE,
      "SELECT COUNT(*) FROM sys.v$database_key_info ",
      "WHERE masterkey_activated = 'YES';"
    );

    // The count is read in the container named by conName. A null or non-numeric result makes
    // parseInt throw NumberFormatException rather than pass.
    String tdeQueryResult = sql.simpleQuery(conName, tdeQuery);
    int count = Integer.parseInt(tdeQueryResult);
    boolean isTdeInUse = count != 0;
    // TDE not in use.
    if (!isTdeInUse) {
      return Action.newJavaResult("SUCCESS");
    }
    // It is in use, check if wallet root is configured
    if (ChecksUtils.tdeWalletRootOk(engine)) {
      return Action.newJavaResult("SUCCESS");
    }
    // It is in use, and both wallet root or TDE_CONFIGURATION are missing.
    String targetVersion = uc.getTargetVersion();
    String targetVersion0Dots = Utilities.convert_version_to_n_dots(targetVersion, 0);
    return Action.newJavaResult(targetVersion0Dots);
  }
}
