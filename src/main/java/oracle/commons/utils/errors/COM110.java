/*
 * Missing resource; the cause is kept, the resource key fills {0} and the detail message fills
 * {1}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "A resource {0} is missing: {1}.")
public class COM110 extends CommonException {

    public COM110(Throwable cause, String key, String message) {
        super(cause, new String[]{key, message}, null);
    }
}
