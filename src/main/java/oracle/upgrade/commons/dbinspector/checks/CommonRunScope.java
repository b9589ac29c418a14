/*
 * Scopes a common check can declare, matched against the run's options in
 * CommonCheck.filterByScope.
 */
package oracle.upgrade.commons.dbinspector.checks;

public enum CommonRunScope {
  ALL, AUTOPATCH, DATAPATCH
}
