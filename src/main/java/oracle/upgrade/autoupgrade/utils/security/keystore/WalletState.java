package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * State of the wallet a {@link KeyStoreManager} works on.
 */
public enum WalletState {
  /** Nothing read or created yet. */
  NEW,
  /** A new, empty keystore was created and not saved yet. */
  CREATED,
  /** The password-protected keystore was opened with its password. */
  LOADED,
  /** The auto-login keystore was opened, without a password. */
  AUTO_LOGIN
}
