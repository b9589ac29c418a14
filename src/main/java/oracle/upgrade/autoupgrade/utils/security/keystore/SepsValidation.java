/*
 * Lists the possible outcomes of checking a TDE SEPS credential, each tied to a message key that
 * getMessage turns into localized text through Language.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.lang.Language;

public enum SepsValidation {
    VERIFIED("PI_VERIFIED"),
    NO_VERIFICATION_POSSIBLE("PI_UNKNOWN"),
    INACTIVE("SV_INACTIVE"),
    INVALID("PI_INVALID"),
    EWALLET_FILE_DOES_NOT_EXIST("PI_NO_EWALLET"),
    NO_TDE_PASSWORD("SV_NO_TDE_FOUND"),
    ISOLATED("SV_ISOLATED"),
    UNSUPPORTED_RU("SV_UNSUPPORTED_RU"),
    FAILURE("PI_PROCESSING_ERROR"),
    ;
    private final String msgKey;
    /**
     * Each constant keeps its own reference to the shared Language instance.
     */
    private final Language lang = Language.getInstance();
    SepsValidation(String msgKey) {
        this.msgKey = msgKey;
    }
    String getMessage() {
        return lang.txt(msgKey);
    }
}
