package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.Observable;
import java.util.Observer;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Watches the upgrade jobs and hands the progress events they post to the progress manager, which
 * keeps the progress and status files of the run.
 */
public final class ProgressMonitor implements Observer {
    private static final ProgressMonitor INSTANCE = new ProgressMonitor();

    private ProgressMonitor() {
    }

    /**
     * @return the one progress monitor
     */
    public static ProgressMonitor getInstance() {
        return INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(Observable observable, Object arg) {
        if (!(observable instanceof CommonBackBone)) {
            return;
        }
        final CommonProgressEvent<?> event = ((CommonBackBone<?, ?, ?>) observable).progress.getProgressEvent();
        if (event != null) {
            ProgressManager.getInstance().updateProgress((CommonProgressEvent<Stage>) event);
        }
    }
}
