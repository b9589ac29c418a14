/*
 * Clears the terminal. On Windows it runs "cmd /c cls" on this process's console and waits for it;
 * elsewhere it prints the ANSI cursor-home and erase-screen sequences. Any failure is logged as a
 * warning and the command still returns normally.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.IOException;

import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;

public final class Clear extends Cmd {
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public Clear(UpgLogger logger) {
        this.logger = logger;
    }

    @Override
    public void execute() {
        String CLEAR_CONSOLE_UNIX = "\033[H\033[2J";

        try {
            if (Constants.IS_WINDOWS) {
                // inheritIO lets cls act on this process's console rather than a discarded pipe,
                // and waitFor keeps later output from being wiped.
                new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
            } else {
                StdUtil.print(CLEAR_CONSOLE_UNIX);
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(lang.txt("CLR_FAIL"), e);
        }
    }
}
