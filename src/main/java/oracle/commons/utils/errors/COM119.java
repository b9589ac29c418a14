/*
 * Null job identifier or SteadyData; the running utility's name, read from BootSettings when the
 * exception is built, fills {0} in the instructions.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.boot.BootSettings;

/**
 * Null job identifier or SteadyData
 *
 */
@AutoUpgExceptionMsg(msg = "Job identifier or SteadyData are null, zip up the log files using {0} " +
        "-zip option and contact Oracle support.")
public class COM119 extends CommonException {
    public COM119() {
        super(null, new String[]{BootSettings.utilityName.get()}, null);
    }
}
