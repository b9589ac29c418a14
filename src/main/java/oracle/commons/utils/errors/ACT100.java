/*
 * Critical user action failure; the action's script text fills {0}, with no cause or custom
 * message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commonx.pojos.UserAction;

@AutoUpgExceptionMsg(msg = "Execution error on critical user action - {0}")
public class ACT100 extends CommonException {
    public ACT100(UserAction action) {
        super(null, new String[]{action.getScript()}, null);
    }
}
