package oracle.upgrade.autoupgrade.console.gears;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.config.CommonSettings;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

/**
 * Turns console lines into commands and runs them. Each utility gives its own mapping of
 * {@link ConsoleCommand} to {@link Cmd} through {@link #getCommand(ConsoleCommand, String)}; this
 * class owns what all of them share: the table of running dispatchers, the pools the commands
 * use, the threads of the console and the command history.
 *
 * @param <SETTINGS> settings of the utility
 */
public abstract class CommandController<SETTINGS extends CommonSettings<?, ?, ?>> {
    protected final Language lang = Language.getInstance();
    protected final UpgLogger logger;
    protected final SETTINGS settings;
    /**
     * True while a command runs or the jobs are starting; the console reader shows its prompt
     * only when it is false.
     */
    protected final AtomicBoolean consoleBusy;
    /**
     * Dispatchers of the jobs, keyed by the lower-cased SID of their database.
     */
    protected final Map<String, AbstractJob> dispatchersTable = new ConcurrentHashMap<>();
    /**
     * Pool that runs the jobs at their start time.
     */
    protected final ScheduledExecutorService scheduler;
    /**
     * Pool that runs the detached commands (restore).
     */
    protected final ScheduledExecutorService commandPool;
    /**
     * Pools the exit command shuts down.
     */
    protected final List<ScheduledExecutorService> pools = Collections.synchronizedList(new ArrayList<>());
    /**
     * Threads the exit command interrupts.
     */
    protected final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Lines typed in the console, by their order number.
     */
    protected final Map<Integer, String> history = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Order number of the last line typed.
     */
    protected int gIdx = 0;

    public CommandController(AtomicBoolean consoleBusy, UpgLogger logger, SETTINGS settings) {
        this.consoleBusy = consoleBusy;
        this.logger = logger;
        this.settings = settings;
        this.scheduler = Executors.newScheduledThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()));
        this.commandPool = Executors.newScheduledThreadPool(2);
        this.pools.add(scheduler);
        this.pools.add(commandPool);
    }

    /**
     * Creates the command object for a console command.
     *
     * @param command the command the line matched
     * @param input   the line as typed or queued
     * @return the command to run, empty if the utility has none for it
     */
    protected abstract Optional<Cmd> getCommand(ConsoleCommand command, String input);

    /**
     * Registers a thread of the console, so that the exit command can stop it.
     *
     * @param thread the thread
     */
    public void addThread(Thread thread) {
        threads.add(thread);
    }

    /**
     * @return true while the console must not show its prompt
     */
    public boolean isConsoleBusy() {
        return consoleBusy.get();
    }

    /**
     * Records a line typed in the console in the history.
     *
     * @param line the line
     */
    void addToHistory(String line) {
        synchronized (history) {
            gIdx++;
            history.put(gIdx, line);
        }
    }

    /**
     * Finds the command of a line.
     *
     * @param line the line
     * @return the command, empty when the line matches no command the utility knows
     */
    Optional<Cmd> parse(String line) {
        String input = line.trim();
        Optional<ConsoleCommand> command = ConsoleCommand.find(input);
        if (!command.isPresent()) {
            return Optional.empty();
        }
        logger.info(lang.entxt("CONSOLE_CMD_RECEIVED", input));
        return getCommand(command.get(), input);
    }

    /**
     * Runs a command, on the calling thread or, for detached commands, in the command pool.
     *
     * @param cmd the command
     */
    void run(Cmd cmd) {
        try {
            if (cmd.detach()) {
                commandPool.submit(cmd);
            } else {
                cmd.execute();
            }
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            StdUtil.errPrintln(lang.txt("CONSOLE_CMD_FAILED", e.getMessage()));
        }
    }

    /**
     * Runs a line that came through the command queue: no question is asked.
     *
     * @param line the queued line
     * @return the command that ran, if any
     */
    Optional<ConsoleCommand> runQueued(String line) {
        Optional<ConsoleCommand> command = ConsoleCommand.find(line.trim());
        if (!command.isPresent()) {
            logger.warn(lang.entxt("CONSOLE_CMD_UNKNOWN", line));
            return Optional.empty();
        }
        consoleBusy.set(true);
        try {
            parse(line).ifPresent(this::run);
        } finally {
            consoleBusy.set(false);
        }
        return command;
    }

    /**
     * Prints the answer for a line that matches no command.
     *
     * @param line the line
     */
    void unknown(String line) {
        StdUtil.errPrintln(lang.txt("CONSOLE_CMD_UNKNOWN", line));
    }
}
