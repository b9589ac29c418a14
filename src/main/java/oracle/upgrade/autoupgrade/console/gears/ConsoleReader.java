package oracle.upgrade.autoupgrade.console.gears;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;

/**
 * The interactive console: shows the prompt, reads the lines the user types and runs them through
 * the controller, asking for confirmation where the command wants it. It ends after the exit
 * command, when the input closes, or when it is interrupted.
 */
public final class ConsoleReader extends Thread {
    private static final long POLL_MILLIS = 100;
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final AtomicBoolean consoleBusy;
    private final CommandController<?> controller;
    private final BufferedReader in;
    private final boolean inputIsFile;
    private final String prompt;

    public ConsoleReader(UpgLogger logger, AtomicBoolean consoleBusy, CommandController<?> controller) {
        super("ConsoleReader");
        this.logger = logger;
        this.consoleBusy = consoleBusy;
        this.controller = controller;
        this.in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        this.inputIsFile = inputIsFile();
        String dirName = BootSettings.getOptions().getUtility().map(Utility::getDirName).orElse("upgrade");
        this.prompt = dirName.substring(0, Math.min(3, dirName.length())).toLowerCase(Locale.ENGLISH) + "> ";
    }

    @Override
    public void run() {
        try {
            boolean prompted = false;
            while (!isInterrupted()) {
                if (!prompted && !consoleBusy.get()) {
                    StdUtil.print(prompt);
                    prompted = true;
                }
                Optional<String> line = readLine();
                if (line == null) {
                    // input closed
                    return;
                }
                if (!line.isPresent()) {
                    continue;
                }
                prompted = false;
                // a line typed (Enter alone too) ends the automatic refresh of lsj -a / status -a
                Automatic automatic = Automatic.getInstance();
                if (automatic.isActive()) {
                    automatic.stopNow();
                }
                String input = line.get().trim();
                if (input.isEmpty()) {
                    continue;
                }
                controller.addToHistory(input);
                Optional<Cmd> cmd = controller.parse(input);
                if (!cmd.isPresent()) {
                    controller.unknown(input);
                    continue;
                }
                if (cmd.get().requireConfirmation() && !confirm(cmd.get())) {
                    continue;
                }
                consoleBusy.set(true);
                try {
                    controller.run(cmd.get());
                } finally {
                    consoleBusy.set(false);
                }
                if (ConsoleCommand.EXIT.getPattern().matcher(input).matches()) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            logger.info(lang.entxt("CONSOLE_READER_STOPPED"));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Asks the command's question until the user answers with its affirmative or negative value.
     */
    private boolean confirm(Cmd cmd) throws IOException, InterruptedException {
        while (true) {
            StdUtil.print(cmd.question() + " [" + cmd.affirmativeValue() + "|" + cmd.negativeValue() + "] ");
            Optional<String> answer;
            do {
                answer = readLine();
                if (answer == null) {
                    return false;
                }
            } while (!answer.isPresent());
            String value = answer.get().trim();
            if (value.isEmpty()) {
                value = cmd.defaultValue();
            }
            if (value.equalsIgnoreCase(cmd.affirmativeValue())) {
                return true;
            }
            if (value.equalsIgnoreCase(cmd.negativeValue())) {
                return false;
            }
        }
    }

    /**
     * Waits for a line without blocking on the input, so that an interrupt ends the wait; input redirected
     * from a file (or /dev/null), where a read never waits, is read directly, so that its end is seen. Lines typed
     * while the utility is busy (the jobs starting, a queued command running) wait until it is done.
     *
     * @return the line, empty when none came yet, null when the input is closed
     */
    private Optional<String> readLine() throws IOException, InterruptedException {
        if (!consoleBusy.get() && (in.ready() || inputIsFile)) {
            String line = in.readLine();
            return line == null ? null : Optional.of(line);
        }
        Thread.sleep(POLL_MILLIS);
        if (isInterrupted()) {
            throw new InterruptedException();
        }
        return Optional.empty();
    }

    /**
     * @return true when the standard input is a file or /dev/null, not a terminal or a pipe
     */
    private static boolean inputIsFile() {
        try {
            Path stdin = Paths.get("/dev/stdin").toRealPath();
            return Files.isRegularFile(stdin) || stdin.equals(Paths.get("/dev/null"));
        } catch (IOException | InvalidPathException e) {
            return false;
        }
    }
}
