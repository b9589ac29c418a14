/*
 * Invalid-object compile failure during a fixup check; the check name fills {0} and the container
 * name {1}, with an optional cause given by the second constructor.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Error compiling invalid objects during a fixup check
 *
 */
@AutoUpgExceptionMsg(msg = "Error compiling invalid objects when running {0} fixup check for {1}")
public class COM124 extends CommonException {
    public COM124(final String checkName, final String pdbName) {
        super(null, new String[]{checkName, pdbName}, null);
    }

    public COM124(final Throwable throwable, final String checkName, final String pdbName) {
        super(throwable, new String[]{checkName, pdbName}, null);
    }
}
