/*
 * Failed switch from the root container; the target container name fills {0}, with no cause kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to switch from container CDB$ROOT to container [{0}]")
public class COM101 extends CommonException {
    public COM101(String container) {
        super(null, new String[]{container}, null);
    }
}
