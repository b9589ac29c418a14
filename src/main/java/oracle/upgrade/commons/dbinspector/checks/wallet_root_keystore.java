/*
 * A precheck for in-place upgrades of databases that use TDE. It passes unless
 * ChecksUtils.tdeWalletRootOk reports a problem. In that case the result carries the pfile
 * locations for during and after the upgrade, joined by '#'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "devowner3",
  fixable = false,
  lastModified = "03/25/21"
)
public class wallet_root_keystore extends UpgradeCheck {
  /**
   * Applies from release V19 until its removal in V23, at prechecks, with warning severity.
   */
  public wallet_root_keystore(final ChecksEngine engine) {
    super(engine);

    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V19;
    this.removedInRelease = Version.V23;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh,
                          final String conName) throws Exception {
    final WorkOption workOption = uc.getWorkOption();

    // Each early return is a pass. Only an in-place upgrade, with TDE in use in this container and
    // a failing wallet-root test, reaches the final result.
    if (!workOption.isInPlaceUpgrade()) {
      return Action.newJavaResult("SUCCESS");
    }

    if (!engine.isTdeInUse(conName)) {
      return Action.newJavaResult("SUCCESS");
    }
    if (ChecksUtils.tdeWalletRootOk(engine)) {
      return Action.newJavaResult("SUCCESS");
    }
    // The result has the form "<during pfile>#<after pfile>", so the two paths are separated by
    // '#'.
    return Action.newJavaResult(PFileLocation.getDuringPFileLocation(uc) + "#"
      + PFileLocation.getAfterPFileLocation(uc));
  }
}
