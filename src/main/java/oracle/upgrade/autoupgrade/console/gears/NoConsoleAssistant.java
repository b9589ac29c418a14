/*
 * Daemon thread used when there is no console: it polls standard input and accepts only entries
 * that Automatic.validateEntryForNoConsole approves. Each accepted entry restarts the automatic
 * job listing, and any other non-blank line gets an error message. The thread ends when
 * interrupted, when the input closes, when the settings report a console, or on an I/O error.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import oracle.commons.config.CommonSettings;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;

/**
 * Runs when the utility has no console: the only line it takes is the automatic job listing
 * ({@code lsj -a <seconds>}), so that a run without console can still show its progress.
 *
 * @param <SETTINGS> settings of the utility
 */
public final class NoConsoleAssistant<SETTINGS extends CommonSettings<?, ?, ?>> extends Thread {
    private static final long POLL_MILLIS = 200;
    private final Language lang = Language.getInstance();
    private final CommandController<SETTINGS> controller;
    private final SETTINGS settings;
    private final UpgLogger logger;

    public NoConsoleAssistant(CommandController<SETTINGS> controller, SETTINGS settings, UpgLogger logger) {
        super("NoConsoleAssistant");
        // As a daemon, this thread does not keep the JVM running once the other threads have
        // ended.
        setDaemon(true);
        this.controller = controller;
        this.settings = settings;
        this.logger = logger;
    }

    @Override
    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        try {
            // isConsole is read again on each pass, so once a console is turned on this loop ends
            // at its next check.
            while (!isInterrupted() && !settings.isConsole()) {
                // Polling ready() with a sleep, instead of blocking in readLine, lets an interrupt
                // end the wait during the sleep.
                if (!in.ready()) {
                    Thread.sleep(POLL_MILLIS);
                    continue;
                }
                String line = in.readLine();
                if (line == null) {
                    return;
                }
                String input = line.trim();
                if (input.isEmpty()) {
                    continue;
                }
                Automatic automatic = Automatic.getInstance();
                if (automatic.validateEntryForNoConsole(input)) {
                    controller.addToHistory(input);
                    // Any automatic refresh already running is stopped before the listing asked
                    // for by this line starts.
                    automatic.stopNow();
                    automatic.startLsj(input);
                } else {
                    StdUtil.errPrintln(lang.txt("CONSOLE_NOCONSOLE_ENTRY", input));
                }
            }
        } catch (InterruptedException e) {
            // An interrupt that arrives during the sleep lands here and ends the thread with an
            // info log.
            logger.info(lang.entxt("CONSOLE_READER_STOPPED"));
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
    }
}
