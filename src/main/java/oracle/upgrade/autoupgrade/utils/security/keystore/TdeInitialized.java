package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * Whether TDE keys were ever set in a database (or container).
 */
public enum TdeInitialized {
  YES,
  NO,
  UNKNOWN
}
