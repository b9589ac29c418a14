/*
 * Error raised when the extracted target home has no installer; it takes no values and keeps no
 * cause.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The installer could not be found in the extracted target Oracle home")
public class PATCH105 extends AutoPatchException {

    public PATCH105() {
        super(null, new String[] {}, null);
    }
}
