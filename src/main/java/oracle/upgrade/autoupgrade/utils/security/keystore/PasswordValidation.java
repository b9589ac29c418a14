package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.lang.Language;

/**
 * PasswordValidation represents the verification state of knowledge about a source or target
 * PDB. The validation can be done by verifying if the password is able to open a <code>ewallet.p12</code> file
 * or if the (open) wallet contains <code>PasswordCredentials</code> information pointing to
 * a PDB with the corresponding <code>GUID</code>.
 *
 * <p>
 *
 *
 * By defining a message key in each case it is possible to use <code>Language.txt()</code>
 * to show a localized message to the user.
 *
 * <p>
 *
 */
enum PasswordValidation {
  /**
   * The valid and verified case.
   * <p>
   * The AutoUpgrade passwordValidation code is able to verify that the PDB can be opened.
   */
  VERIFIED("PI_VERIFIED"),

  /**
   * Unknown is the state where AutoUpgrade does not have enough information to do validation of the passwordInfo.
   */
  NO_VERIFICATION_POSSIBLE("PI_UNKNOWN"),

  /**
   * Invalid is the case where the passwordInfo was already validated and found to be invalid.
   * <p>
   * The configuration therefore needs to provide the valid password.
   */
  INVALID("PI_INVALID"),
  EWALLET_FILE_DOES_NOT_EXIST("PI_NO_EWALLET"),

  /**
   * Missing EWALLET files, but a password is required.
   */
  NO_WALLET("PV_NO_WALLET"),

  /**
   * Missing PDB in Wallet. A password is required to open a PDB, but the
   * Wallet contains no password.
   */
  NO_PASSWORD_LOADED("PV_NO_PASSWORD"),

  /**
   * Safety net case for catching exception cases.
   */
  FAILURE("PI_PROCESSING_ERROR") ;

  /**
   * Constructor which takes the message key.
   *
   * @param msgKey the message.properties message key that can be localized
   */
  PasswordValidation(String msgKey) {
    this.msgKey = msgKey;
    this.lang = Language.getInstance();
  }

  /**
   * Fetches the message from the Language resource bundle if the message key has been set.
   *
   * @return the localized message.
   */
  String getMessage() {
    return lang.txt(msgKey);
  }

  private final String msgKey;
  private final Language lang;
}
