package oracle.commons.boot;

import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.Bootstrap;
import oracle.commonx.config.CLILink;
import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.upgrade.autoupgrade.console.Core;

/**
 * Base of the main object of each utility.
 *
 * Its constructor runs the start links of the utility ({@link #getLinks()}) over the gear, which
 * read the command line, the internal settings and the configuration file and make the settings
 * of the run. {@link #run()} then starts the console core of the utility, which runs the jobs, and
 * gives the exit code from how the jobs ended.
 *
 * @param <JOB>      job of the utility
 * @param <SETTINGS> settings of the utility
 * @param <GEAR>     gear of the utility
 */
public abstract class CommonMain<JOB extends CommonJob<?, ?, JOB>, SETTINGS extends CommonSettings<?, ?, JOB>,
        GEAR extends CommonGear<?, ?, ?, JOB>> {

    /** Commands for the console core, typed by the user or queued by the utility. */
    public final BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024);
    /** Jobs of the run, by job number. */
    public final Map<Integer, JOB> jobsTable = new ConcurrentHashMap<>();
    /** Jobs being restored, by job number. */
    public final Map<Integer, TaskState> restoreQueue = new ConcurrentHashMap<>();
    /** Jobs being stopped, by job number. */
    public final Map<Integer, TaskState> stopQueue = new ConcurrentHashMap<>();

    protected final Language lang = Language.getInstance();
    protected final String[] args;
    protected final GEAR gear;
    protected final SETTINGS settings;
    protected final UpgLogger logger;

    /** Reports on the jobs of the run; set by the utility's main. */
    protected JobsReporter<?, ?, JOB> jobsReporter;

    /**
     * Run the start links of the utility.
     *
     * @param gear gear the links fill
     * @param args command line arguments
     * @throws BootStopRequest when a link has done all the command line asked for
     */
    @SuppressWarnings("unchecked")
    protected CommonMain(GEAR gear, String[] args) {
        this.args = args.clone();
        this.gear = gear;
        Settings.reset();
        try {
            new Bootstrap<>(gear).processCLIParams(getLinks());
            if (!Settings.isSettingsDefined()) {
                // a link ended the chain: what the command line asked for is done
                throw new BootStopRequest();
            }
        } catch (RuntimeException e) {
            // the start ends here (done or refused): no run follows to release the lock of the log folder
            releaseLock(gear.getFileLock(), gear.getLockFile());
            throw e;
        }
        this.settings = (SETTINGS) Settings.getInstance();
        this.logger = gear.getLogger();
    }

    /**
     * @param logger logger of the run
     * @return the console core of the utility
     */
    public abstract Core<?, ?> createCore(UpgLogger logger);

    /**
     * @return the start links of the utility, in the order they run
     */
    protected abstract List<CLILink<GEAR>> getLinks();

    /**
     * Run the jobs through the console core of the utility.
     *
     * @return {@link ExitCode#SUCCESS} when every job finished without error and no fatal exit ran
     */
    public ExitCode run() {
        try {
            createCore(logger).start();
            return FatalExit.ran() ? ExitCode.ERROR : getExitCode();
        } catch (CommonException e) {
            logger.error(e.getCustomCause(true), e);
            return ExitCode.ERROR;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error(e.toString(), e);
            return ExitCode.ERROR;
        } finally {
            releaseLock(gear.getFileLock(), gear.getLockFile());
        }
    }

    /**
     * @return the exit code that the jobs of the run give: a job restored as asked counts as done
     */
    protected ExitCode getExitCode() {
        if (jobsReporter == null) {
            return ExitCode.SUCCESS;
        }
        boolean allFinished = jobsReporter.getFinishedJobs().size() + jobsReporter.getRestoredJobs().size()
                == jobsReporter.getAllJobs().size();
        boolean noneFailed = jobsReporter.getFailedJobs().isEmpty() && jobsReporter.getAbortedJobs().isEmpty();
        return allFinished && noneFailed ? ExitCode.SUCCESS : ExitCode.ERROR;
    }

    /**
     * Release the lock that keeps other runs off the log folder, and remove the lock file.
     *
     * @param fileLock lock held, null when none
     * @param lockFile the lock file, null when none
     */
    protected static void releaseLock(FileLock fileLock, String lockFile) {
        if (fileLock == null) {
            return;
        }
        try {
            if (fileLock.isValid()) {
                fileLock.release();
            }
            fileLock.channel().close();
            if (lockFile != null) {
                Files.deleteIfExists(Paths.get(lockFile));
            }
        } catch (IOException e) {
            // the lock goes with the process anyway
        }
    }
}
