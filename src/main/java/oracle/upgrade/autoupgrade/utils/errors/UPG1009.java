/*
 * Aborting spfile error; only the implicit constructor exists, so it carries no cause or values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error creating the spfile of an instance")
public class UPG1009 extends AutoUpgAbortException
{
}
