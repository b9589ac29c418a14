/*
 * An informational precheck that lists SERVER-namespace, non-metadata components the upgrade will
 * not process. It returns SUCCESS when the high version equals the database version, or when every
 * such component is processed. Otherwise the result is the sorted, comma-separated list of
 * component ids.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "devowner2",
  fixable = false,
  lastModified = "02/20/19"
)
public class upg_by_std_upgrd extends UpgradeCheck {
  /**
   * Compatible with PDBs, not fixable, no version bounds, informational severity.
   */
  public upg_by_std_upgrd(final ChecksEngine engine) {
    super(engine);

    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.INFO;
  }

  @Override
  public Action checkCode(final String oh,
                          final String conName) throws SQLException {
    // Both values are compared in four-part dotted form. Equal versions skip the component scan.
    if (engine.val("C_ORACLE_HIGH_VERSION_4_DOTS").equals(engine.val("DB_VERSION_4_DOTS"))) {
      return Action.newJavaResult("SUCCESS");
    }

    // List the non-metadata SERVER components that are not being processed
    final var componentsNotBeingUpgraded = engine.getComponents(conName)
      .values()
      .stream()
      .filter(comp -> comp.getCompType() != Component.CompType.METADATA)
      .filter(comp -> comp.getNamespace().equals("SERVER"))
      .filter(comp -> !comp.isProcessed())
      .map(Component::getCid)
      .sorted()
      .collect(Collectors.joining(", "));

    if (componentsNotBeingUpgraded.length() > 0) {
      return Action.newJavaResult(componentsNotBeingUpgraded);
    }

    return Action.newJavaResult("SUCCESS");
  }
}
