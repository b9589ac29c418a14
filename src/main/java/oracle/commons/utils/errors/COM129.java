package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * {0} is an application root, but its container ID is empty
 */
@AutoUpgExceptionMsg(msg = "{0} is an application root, but its container ID is empty.")
public class COM129 extends CommonException {

    public COM129(final String containerName) {
        super(null, new String[]{containerName}, null);
    }
}
