package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Base of the threads that run the upgrade driver (catctl.pl or datapatch) of one container as a
 * child process. The subclass builds its part in {@link #upgCallAction()} from the helpers here:
 * the log the process writes to, the thread that watches the abort file, the run itself and the
 * checks of its output.
 */
public abstract class AbstractRunCallable extends BackBone implements Callable<Integer> {

    /**
     * Threads running a driver, by the name given to {@link #syncUpgThread(Class, String)}
     */
    private static final Map<String, Thread> RUNNING = new HashMap<>();

    protected final UpgradeSettings settings = UpgradeSettings.getInstance();
    protected final UpgradeConfig upgCfg;
    protected final List<String> runCommand;
    protected final String logFileName;
    protected final String formattedDate;
    protected final String containerName;
    protected final CheckForErrors checkForErrors;
    protected final String catctlAbortFile;
    protected final DbUpgUtils dbUpgUtils;
    protected final String keystoreAlias;

    /**
     * @param job             job of the upgrade
     * @param upgCfg          configuration of the job
     * @param runCommand      the command to run
     * @param logFileName     base name of the driver logs (catupgrd or datapatch)
     * @param formattedDate   time stamp of this upgrade run
     * @param logger          logger
     * @param containerName   container upgraded, null for a non-CDB
     * @param checkForErrors  error checker of the logs
     * @param catctlAbortFile file whose presence asks the driver to stop
     * @param dbUpgUtils      upgrade helpers
     * @param keystoreAlias   keystore alias of the password passed to the driver, null for none
     */
    protected AbstractRunCallable(final UpgradeJob job,
                                  final UpgradeConfig upgCfg,
                                  final List<String> runCommand,
                                  final String logFileName,
                                  final String formattedDate,
                                  final UpgLogger logger,
                                  final String containerName,
                                  final CheckForErrors checkForErrors,
                                  final String catctlAbortFile,
                                  final DbUpgUtils dbUpgUtils,
                                  final String keystoreAlias) {
        super(job, logger);
        this.upgCfg = upgCfg;
        this.runCommand = new ArrayList<>(runCommand);
        this.logFileName = logFileName;
        this.formattedDate = formattedDate;
        this.containerName = containerName;
        this.checkForErrors = checkForErrors;
        this.catctlAbortFile = catctlAbortFile;
        this.dbUpgUtils = dbUpgUtils;
        this.keystoreAlias = keystoreAlias;
    }

    /**
     * Runs the driver of the container
     *
     * @return 0 on success, else an error code
     */
    protected abstract int upgCallAction();

    @Override
    public Integer call() {
        final String name = Thread.currentThread().getName();
        try {
            return upgCallAction();
        } finally {
            synchronized (RUNNING) {
                RUNNING.values().remove(Thread.currentThread());
            }
            Thread.currentThread().setName(name);
        }
    }

    /**
     * Name of the log the driver's output goes to: the driver directory, the prefix, "autoupgrade", the
     * time stamp of the run and the container part of the log names
     *
     * @param upgCfg        configuration of the job
     * @param dbUpgUtils    upgrade helpers
     * @param prefix        prefix of the log (empty, apply, rollback)
     * @param formattedDate time stamp of the run
     * @param containerName container upgraded, null for a non-CDB
     * @return the full path of the log
     */
    static String upgLogName(final UpgradeConfig upgCfg, final DbUpgUtils dbUpgUtils, final String prefix,
                             final String formattedDate, final String containerName) {
        return upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + prefix + "autoupgrade"
                + formattedDate + dbUpgUtils.getLogName(containerName, upgCfg.getDbName().toLowerCase(Locale.ENGLISH))
                + ".log";
    }

    /**
     * @return the log of the catctl.pl output of this container
     */
    protected String setUpgLogName() {
        return setUpgLogName("");
    }

    /**
     * @param prefix prefix of the log name
     * @return the log of the driver output of this container
     */
    protected String setUpgLogName(final String prefix) {
        final String name = upgLogName(upgCfg, dbUpgUtils, prefix, formattedDate, containerName);
        logger.info(lang.entxt("LOG_ONE_VALUE", name));
        return name;
    }

    /**
     * Waits until no other thread of this JVM runs a driver under the same name, then takes the
     * name for the current thread
     *
     * @param threadClass class of the driver thread
     * @param name        name of the driver run (e.g. catctl_CDB$ROOT)
     */
    protected void syncUpgThread(final Class<? extends AbstractRunCallable> threadClass, final String name) {
        final String key = threadClass.getSimpleName() + ":" + upgCfg.getSID() + ":" + name;
        logger.info(lang.entxt("LOG_ONE_VALUE", key));
        boolean interrupted = false;
        while (true) {
            synchronized (RUNNING) {
                final Thread other = RUNNING.get(key);
                if (other == null || !other.isAlive() || other == Thread.currentThread()) {
                    RUNNING.put(key, Thread.currentThread());
                    Thread.currentThread().setName(name);
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
    }

    /**
     * Starts the thread that stops the driver when the abort file shows up
     *
     * @param executeProcess the process runner of the driver
     * @param name           name of the thread
     * @return the thread started
     */
    protected AbortCatctlThread startAbortThread(final ExecuteProcess executeProcess, final String name) {
        final AbortCatctlThread abortCatctlThread = new AbortCatctlThread(executeProcess, catctlAbortFile,
                settings.sysIntParam(UpgradeSysParameter.DB_UPGRADE_ABORT_TIMER), logger, name.trim());
        abortCatctlThread.start();
        return abortCatctlThread;
    }

    /**
     * Stops the abort thread
     *
     * @param abortCatctlThread the thread, may be null
     */
    protected void stopAbortThread(final AbortCatctlThread abortCatctlThread) {
        if (abortCatctlThread != null) {
            abortCatctlThread.stopMonitoring();
        }
    }

    /**
     * Runs the driver, its output going to the log given
     *
     * @param executeProcess the process runner
     * @param autoUpgradeLog the log of the output
     * @param keystoreAlias  keystore alias of the password written to the driver, null for none
     * @return 0 when the driver ended with success, else 1
     */
    protected int ExecuteCommand(final ExecuteProcess executeProcess, final String autoUpgradeLog,
                                 final String keystoreAlias) {
        logger.info(lang.entxt("START"));
        pulse();
        final ExecuteProcess.ProcessResult result = executeProcess.doCmds(runCommand, Collections.emptyList(),
                autoUpgradeLog, false, Collections.emptyList(), keystoreAlias);
        pulse();
        final int retStat = result.wasSuccessful() ? 0 : 1;
        logger.info(lang.entxt("LOG_ONE_VALUE", retStat));
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Looks in the driver output for the errors that make an upgrade fail whatever the exit code
     *
     * @param autoUpgradeLog the log of the driver output
     * @param retStat        the status so far
     * @return 1 when a fatal error was found, else the status so far
     */
    protected int checkAutoLogForErrors(final String autoUpgradeLog, final int retStat) {
        logger.info(lang.entxt("START"));
        final File file = new File(autoUpgradeLog);
        if (!file.exists()) {
            logger.warnBoth("FILE_DOES_NOT_EXIST", autoUpgradeLog);
            logger.info(lang.entxt("STOP"));
            return retStat;
        }
        final List<String> fatalErrors = new ArrayList<>();
        for (String error : settings.sysParam(UpgradeSysParameter.DB_UPGRADE_FATAL_ERRORS).split(",")) {
            if (!error.trim().isEmpty()) {
                fatalErrors.add(error.trim());
            }
        }
        int status = retStat;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(autoUpgradeLog), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null && status == retStat) {
                for (String error : fatalErrors) {
                    if (line.contains(error)) {
                        logger.errorBoth("UPGRADE_FATAL_ERROR", error, autoUpgradeLog);
                        status = 1;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            logger.warn(lang.entxt("ERROR_READING_FILE", autoUpgradeLog), e);
        }
        logger.info(lang.entxt("STOP"));
        return status;
    }

    /**
     * A driver stopped through the abort file ends in error; the file is removed so that the
     * requester sees the driver has seen it
     *
     * @param retStat the status so far
     * @return 1 when the abort file was there, else the status so far
     */
    protected int checkForAbortFile(final int retStat) {
        final File abortFile = new File(catctlAbortFile);
        if (!abortFile.exists()) {
            return retStat;
        }
        logger.info(lang.entxt("ABORT_FILE", catctlAbortFile));
        if (!abortFile.delete()) {
            logger.warnBoth("DELETE_FILE_FAILED", catctlAbortFile);
        }
        return 1;
    }
}
