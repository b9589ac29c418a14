package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Not enough space in target path to allocate temp ts
 */
@AutoUpgExceptionMsg(msg = "Not enough space in {0} to allocate {1} bytes required to create a temp ts")
public class COM127 extends CommonException {

    public COM127(final String targetPath, final long minTempTs) {
        super(null, new String[]{targetPath, String.valueOf(minTempTs)}, null);
    }
}
