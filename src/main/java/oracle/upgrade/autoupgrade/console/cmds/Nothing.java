/*
 * Status report whose text is always the localized N_M1 message, looked up on each call.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

public class Nothing implements IReport {

    @Override
    public String report()
    {
        final Language lang = Language.getInstance();
        return lang.txt("N_M1");
    }

}
