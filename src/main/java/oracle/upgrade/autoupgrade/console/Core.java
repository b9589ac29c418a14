/*
 * Runs one console per utility. The constructor creates one consoleBusy flag (initially true) and
 * asks the subclass for a controller. It then builds three threads around that controller (console
 * reader, queue reader and no-console assistant) and registers all three. start runs the global
 * before-action if it has not run yet, then starts the queue reader and enqueues the START
 * command. Next it either runs the interactive console reader and waits for it, or starts the
 * assistant when there is no console. It then waits for the queue reader to end before running the
 * global after-action if it has not yet run.
 */
package oracle.upgrade.autoupgrade.console;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.console.gears.ConsoleReader;
import oracle.upgrade.autoupgrade.console.gears.NoConsoleAssistant;
import oracle.upgrade.autoupgrade.console.gears.QueueReader;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;

/**
 * This class represent the instance per utility,
 * will implement its own necessities.
 *
 */
public abstract class Core<SETTINGS
        extends CommonSettings<?, SYSTEM_PARAMETER, ?>, SYSTEM_PARAMETER extends CommonParameter> {
    private final SETTINGS settings;
    private final UpgLogger logger;
    private final ConsoleReader consoleReader;
    private final QueueReader queueReader;
    private final Thread noConsoleAssistant;
    private final BlockingQueue<String> cmdQueue;

    /**
     * Core constructor
     *
     * @param settings Settings
     * @param cmdQueue Blocking queue
     * @param logger UpgLogger of utility
     */
    public Core(SETTINGS settings, BlockingQueue<String> cmdQueue, UpgLogger logger) {
        logger.debug("Starting Core");
        this.settings = settings;
        this.cmdQueue = cmdQueue;
        this.logger = logger;
        // The same AtomicBoolean instance reaches both the controller and the console reader, so a
        // change made by one is seen by the other.
        AtomicBoolean consoleBusy = new AtomicBoolean(true);
        // getController is invoked from inside this constructor, so subclass overrides run before
        // subclass fields are initialised.
        CommandController<SETTINGS> controller = getController(consoleBusy, logger, settings);
        this.consoleReader = new ConsoleReader(logger, consoleBusy, controller);
        this.queueReader = new QueueReader(cmdQueue, controller, logger);
        // The assistant is held only as a Thread; start launches it only when settings report no
        // console.
        this.noConsoleAssistant = new NoConsoleAssistant<>(controller, settings, logger);
        // All three threads are registered with the controller regardless of console mode, even
        // though only two of them are ever started.
        controller.addThread(consoleReader);
        controller.addThread(noConsoleAssistant);
        controller.addThread(queueReader);
    }

    protected abstract CommandController<SETTINGS> getController(AtomicBoolean consoleBusy, UpgLogger logger,
            SETTINGS settings);

    /**
     * Start the console core, based in settings.
     *
     * @throws CommonException In case of problem
     * @throws InterruptedException Whether the thread was interrupted
     */
    public void start() throws CommonException, InterruptedException {
        // this must be executed no matter the context
        if (!settings.isGlobalBeforeActionExecuted()) {
            // The executed flag stops the global before-action from running a second time when
            // settings already record it as done.
            ActionsExecutor.runGlobalBeforeAction(settings, logger);
        }

        // always will be first
        queueReader.start();
        // The queue carries command strings, and START's regex text is placed there for the queue
        // reader. put blocks while a bounded queue is full.
        cmdQueue.put(ConsoleCommand.START.getRegex());
        if (settings.isConsole()) {
            consoleReader.start();
            // In console mode this waits for the console reader to end first; in no-console mode
            // the assistant thread is started but never joined.
            consoleReader.join();
        } else {
            noConsoleAssistant.start();
        }
        // The after-action runs only once the queue reader terminates. If that thread never ends,
        // start never returns, and an InterruptedException from either join skips the
        // after-action.
        queueReader.join();

        // this must be executed no matter the context
        if (!settings.isGlobalAfterActionExecuted()) {
            ActionsExecutor.runGlobalAfterAction(settings, logger);
        }
    }
}
