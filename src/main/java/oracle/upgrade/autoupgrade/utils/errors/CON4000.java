/*
 * Aborting connection error: the SID and then the Oracle home are the replacements for {0} and
 * {1}; it carries no cause or custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to connect to database {0} from Oracle home {1}")
public class CON4000 extends AutoUpgAbortException
{
    public CON4000(String oracleSid, String oracleHome)
    {
        super(null, new String[]{oracleSid, oracleHome}, null);
    }
}
