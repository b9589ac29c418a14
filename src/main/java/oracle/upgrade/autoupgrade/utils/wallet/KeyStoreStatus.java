/*
 * Enumerates four keystore states: auto-login, password-protected, no files, or an unsupported
 * type.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

public enum KeyStoreStatus {
    AUTOLOGIN_KEYSTORE,
    NO_FILES,
    PASSWORD_KEYSTORE,
    UNSUPPORTED_TYPE
}
