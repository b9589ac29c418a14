package oracle.commonx.jobManager.monitor;

import java.util.Observable;
import java.util.Optional;

import oracle.commonx.utils.security.SetProtection;

/**
 * Monitor that performs no monitoring at all; it is implemented to satisfy
 * the monitor "contract" requirements.
 *
 * @see DeployTypeMon
 * @see RestoreMon
 */
public class DoNothingMonitor extends AbstractJobMonitor<DoNothingStage, DoNothingJob> {

    public DoNothingMonitor() {
        super(null, null, null);
    }

    @Override
    public void shutdownCheck() {
        // not applicable
    }

    @Override
    public void createCheckPoint() {
        // no activities, continue.
    }

    @Override
    public void update(Observable o, Object arg) {
        // no updates.
    }

    @Override
    public Optional<SetProtection> getSetProtection() {
        return Optional.empty();
    }
}
