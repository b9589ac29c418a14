package oracle.upgrade.autoupgrade.jobManager;

import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.jobManager.monitor.DoNothingMonitor;
import oracle.commonx.pojos.DeployMode;

/**
 * Holds the one job monitor of a run. The monitor is created the first time it is asked for,
 * from the utility's options: a restore run gets the restore monitor, a run in any mode gets the
 * deploy monitor, and a run without a mode gets the monitor that does nothing.
 */
public final class JobsMonitor {
    private static AbstractJobMonitor<?, ?> instance = null;
    private static boolean created = false;

    private JobsMonitor() {
    }

    /**
     * Drops the monitor of an earlier run.
     */
    public static synchronized void reset() {
        instance = null;
        created = false;
    }

    /**
     * Creates the monitor of this run from the settings, once.
     *
     * @param settings the settings of the run
     * @return the monitor, empty when the utility has none
     */
    public static synchronized Optional<AbstractJobMonitor<?, ?>> start(CommonSettings<?, ?, ?> settings) {
        if (!created) {
            UtilityOptions<?, ?, ?> options = BootSettings.getOptions();
            instance = options.getJobMonitor(getMonitorType(settings), settings).orElse(null);
            created = true;
        }
        return Optional.ofNullable(instance);
    }

    /**
     * @return the monitor of this run, empty when it has not been created
     */
    public static synchronized Optional<AbstractJobMonitor<?, ?>> getInstance() {
        return Optional.ofNullable(instance);
    }

    /**
     * @return the monitor of this run, or a monitor that does nothing
     */
    public static synchronized AbstractJobMonitor<?, ?> getInstanceOrElse() {
        return instance != null ? instance : new DoNothingMonitor();
    }

    /**
     * Picks the monitor a run needs.
     *
     * @param settings the settings of the run
     * @return the monitor type
     */
    static MonitorType getMonitorType(CommonSettings<?, ?, ?> settings) {
        if (settings.isSystemRestore()) {
            return MonitorType.RESTORE;
        }
        // every mode that runs jobs is watched until its jobs end; the deploy monitor itself
        // keeps its reports and checkpoints to the deploy and upgrade modes
        DeployMode mode = settings.getDepMode();
        if (mode != null) {
            return MonitorType.DEPLOY;
        }
        return MonitorType.NONE;
    }

    /**
     * A job has finished successfully when its status is finished, its stage is the last one and it is
     * stopped: stopping is the last update of its dispatcher, which the run must still save.
     *
     * @param job the job
     * @return true if the job finished successfully
     */
    public static boolean checkForSuccessfulJob(CommonJob<?, ?, ?> job) {
        Object stage = job.getStage();
        boolean lastStage = stage instanceof StageMethods && ((StageMethods) stage).isJobDone();
        return lastStage && job.getStatus() == Status.FINISHED && job.getOperation() == Operation.STOPPED;
    }
}
