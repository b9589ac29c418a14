/*
 * Prints the localized help text with the regex of the exit command it was given filled in, so the
 * help shows whichever exit command was passed in.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;

public final class Help extends Cmd {

    private final Language lang = Language.getInstance();
    private final ConsoleCommand exitCommand;

    public Help(ConsoleCommand exitCommand) {
        this.exitCommand = exitCommand;
    }

    @Override
    public void execute() {
        StdUtil.println(lang.txt("CONSOLE_HELP_TEXT", exitCommand.getRegex()));
    }
}
