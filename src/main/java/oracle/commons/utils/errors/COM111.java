/*
 * Invalid job state or identifier; fixed message, so cause, arguments and custom message are all
 * null.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Job state is invalid
 *
 */
@AutoUpgExceptionMsg(msg = "Job state is invalid or job identifier could not be calculated, contact Oracle support.")
public class COM111 extends CommonException {
    public COM111() {
        super(null, null, null);
    }
}
