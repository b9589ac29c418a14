package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.lang.Language;

/**
 * What the user must do about TDE before a job can run on a database, as shown by the
 * keystore console.
 */
public enum ActionRequired {
  NO_ACTION_REQUIRED("AR_NO_ACTION_REQUIRED"),
  OPEN_DB("AR_OPEN_DB"),
  TDE_CONFIG("AR_TDE_CONFIG"),
  CREATE_AUTO_LOGIN("AR_CREATE_AUTO_LOGIN"),
  LOAD_AUTO_LOGIN("AR_LOAD_AUTO_LOGIN"),
  LOAD_PASSWORD("AR_LOAD_PASSWORD"),
  OPEN_KEYSTORE("AR_OPEN_KEYSTORE"),
  MISSING_KEYSTORE_PARAM("AR_MISSING_KEYSTORE_PARAM"),
  FIX_SEPS_PASSWORD("AR_FIX_SEPS_PASSWORD"),
  LOAD_SEPS_PASSWORD("AR_LOAD_SEPS_PASSWORD"),
  UPDATE_TARGET_RU("AR_UPDATE_TARGET_RU"),
  RESTORE_EWALLET_FILE("AR_RESTORE_EWALLET_FILE"),
  INVALID_TDE_PASSWORD("AR_INVALID_TDE_PASSWORD"),
  LOAD_TDE_PASSWORD("AR_LOAD_TDE_PASSWORD"),
  FATAL_ERROR("PI_PROCESSING_ERROR");

  private final String msgKey;

  ActionRequired(String msgKey) {
    this.msgKey = msgKey;
  }

  String getMessage() {
    return Language.getInstance().txt(msgKey);
  }
}
