package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;

/**
 * Watches the abort file of an upgrade driver while the driver runs. The driver reads the file
 * itself and stops; when it is still running once the abort timer has passed, its processes are
 * ended here.
 */
public final class AbortCatctlThread extends Thread {

    private static final long PING_MILLIS = 5000L;

    /**
     * The watches running
     */
    private static final Set<AbortCatctlThread> RUNNING = ConcurrentHashMap.newKeySet();

    private final Language lang = Language.getInstance();
    private final ExecuteProcess executeProcess;
    private final File abortFile;
    private final long abortTimerMillis;
    private final UpgLogger logger;
    private volatile boolean execute = true;

    /**
     * @param executeProcess    the process runner of the driver
     * @param catctlAbortFile   the abort file
     * @param abortTimerMinutes minutes the driver is given to stop by itself
     * @param logger            logger
     * @param name              name of the thread
     */
    AbortCatctlThread(final ExecuteProcess executeProcess, final String catctlAbortFile,
                      final int abortTimerMinutes, final UpgLogger logger, final String name) {
        super(name);
        setDaemon(true);
        this.executeProcess = executeProcess;
        this.abortFile = new File(catctlAbortFile);
        this.abortTimerMillis = TimeUnit.MINUTES.toMillis(abortTimerMinutes);
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.info(lang.entxt("START"));
        RUNNING.add(this);
        try {
            while (execute && !abortFile.exists()) {
                TimeUnit.MILLISECONDS.sleep(PING_MILLIS);
            }
            long waited = 0L;
            while (execute && waited < abortTimerMillis) {
                TimeUnit.MILLISECONDS.sleep(PING_MILLIS);
                waited += PING_MILLIS;
            }
            if (execute) {
                logger.info(lang.entxt("ABORT_FILE", abortFile.getPath()));
                executeProcess.destroyAllProcesses();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            RUNNING.remove(this);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Ends at once the drivers watched for the abort file given
     *
     * @param catctlAbortFile the abort file of the drivers
     */
    static void destroyAll(final String catctlAbortFile) {
        final File file = new File(catctlAbortFile);
        for (AbortCatctlThread thread : RUNNING) {
            if (thread.abortFile.equals(file)) {
                thread.executeProcess.destroyAllProcesses();
            }
        }
    }

    /**
     * Ends the watch, the driver having ended
     */
    void stopMonitoring() {
        execute = false;
        interrupt();
        try {
            join(PING_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
