package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 *  PasswordRequired indicates whether a PDB needs a password to be opened after an upgrade or conversion.
 *
 * <p>
 *
 * AutoUpgrade collects information automatically about a source container so that it
 * can determine if a password is required, what the target container needs, etc.
 */

public enum PasswordRequired {
  YES,
  NO,
  NO_TDE,
  FAILURE
}
