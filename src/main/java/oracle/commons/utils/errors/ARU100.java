/*
 * Connection failure built from an ErrorToken: its error description fills {0}, and the token
 * itself is kept so callers can read it back through getErrorToken.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.aru.ErrorToken;

@AutoUpgExceptionMsg(msg = "Connection Failed - {0}")
public class ARU100 extends CommonException {

    private final ErrorToken errorToken;

    public ARU100(ErrorToken errorToken) {
        super(null, new String[]{errorToken.getErrorDescription()}, null);
        this.errorToken = errorToken;
    }

    public ErrorToken getErrorToken() {
        return errorToken;
    }
}
