/*
 * Inventory file read failure; the cause is kept and commands.toString() fills {0}, so the list a,
 * b shows as [a, b].
 */
package oracle.commons.utils.errors;

import java.util.List;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * An error occurred while reading inventory.xml file
 */
@AutoUpgExceptionMsg(msg = "There was an error while reading the inventory XML file {0}")
public class COM125 extends CommonException {
    public COM125(Throwable cause, List<String> commands) {
        super(cause, new String[]{commands.toString()}, null);
    }
}
