package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.lang.Language;

/**
 * The kind of TDE keystore a database needs while a job runs on it.
 */
public enum WalletTypeRequired {
  /** Auto-login keystore files must exist. */
  AUTO_LOGIN_FILES("WTR_AUTO_LOGIN_FILES"),
  /** The keystore open in memory must be an auto-login one. */
  AUTO_LOGIN_MEMORY("WTR_AUTO_LOGIN_MEMORY"),
  /** The keystore open in memory must be a password one. */
  PASSWORD("WTR_PASSWORD"),
  /** The keystore must be open. */
  OPEN("WTR_OPEN"),
  /** Any keystore, or none. */
  ANY("WTR_ANY"),
  /** The requirement could not be worked out. */
  FAILURE("PI_PROCESSING_ERROR");

  private final String msgKey;

  WalletTypeRequired(String msgKey) {
    this.msgKey = msgKey;
  }

  String getMessage() {
    return Language.getInstance().txt(msgKey);
  }
}
