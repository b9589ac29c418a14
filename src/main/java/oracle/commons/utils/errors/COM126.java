package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Not enough space to allocate the recovery area space limit
 */
@AutoUpgExceptionMsg(msg = "Recovery requires {0} bytes free on {1}; available space is {2} bytes")
public class COM126 extends CommonException {

    public COM126(final long minSpaceLimit, final String path, final long usableSpace) {
        super(null, new String[]{String.valueOf(minSpaceLimit), path, String.valueOf(usableSpace)}, null);
    }
}
