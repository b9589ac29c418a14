package oracle.upgrade.autoupgrade.console.gears;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Runs the commands the utility itself puts in the command queue (start the jobs, restore a job,
 * exit). It ends after an exit command or when it is interrupted.
 */
public final class QueueReader extends Thread {
    private final Language lang = Language.getInstance();
    private final BlockingQueue<String> cmdQueue;
    private final CommandController<?> controller;
    private final UpgLogger logger;

    public QueueReader(BlockingQueue<String> cmdQueue, CommandController<?> controller, UpgLogger logger) {
        super("QueueReader");
        this.cmdQueue = cmdQueue;
        this.controller = controller;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                String line = cmdQueue.take();
                logger.info(lang.entxt("CONSOLE_QUEUE_CMD", line));
                Optional<ConsoleCommand> command = controller.runQueued(line);
                if (command.isPresent()
                        && (command.get() == ConsoleCommand.EXIT || command.get() == ConsoleCommand.FATAL_EXIT)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            logger.info(lang.entxt("CONSOLE_READER_STOPPED"));
        }
    }
}
