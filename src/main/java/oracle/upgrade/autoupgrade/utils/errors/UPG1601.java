/*
 * Abort exception for a failure reading the error properties file.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error reading the error properties file")
public class UPG1601 extends AutoUpgAbortException
{
}
