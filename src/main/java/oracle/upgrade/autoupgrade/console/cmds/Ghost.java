package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * This is a cmd class to be injected as a dummy.
 *
 */
public class Ghost extends Cmd {

    // does nothing when executed
    @Override
    public void execute() {
    }

}
