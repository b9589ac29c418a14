/*
 * Exception for a URI that could not be built; the constructor accepts only a URISyntaxException
 * as its cause.
 */
package oracle.patch.utils.errors;

import java.net.URISyntaxException;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to create URI")
public class UPDATER108 extends AutoPatchException {

    public UPDATER108(URISyntaxException cause) {
        super(cause, new String[] {}, null);
    }
}
