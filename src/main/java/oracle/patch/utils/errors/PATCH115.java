/*
 * Error naming the utility that is needed to synchronize the binary options but cannot be found.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to locate the utility {0} needed to synchronize the binary options")
public class PATCH115 extends AutoPatchException {

    public PATCH115(String utility) {
        super(null, new String[] {utility}, null);
    }
}
