/*
 * Invalid status reported for a container; the status string fills {0} and the container name
 * fills the bracketed {1}, with no cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Invalid Oracle JavaVM status {0} for container [{1}].
 */
@AutoUpgExceptionMsg(msg = "Invalid Oracle JavaVM status {0} for container [{1}].")
public class COM128 extends CommonException {

    public COM128(final String status, final String containerName) {
        super(null, new String[]{status, containerName}, null);
    }
}
