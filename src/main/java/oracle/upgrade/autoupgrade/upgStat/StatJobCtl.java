/*
 * Per-job control for statistics: the job id, an ignorable flag and the current sequence, which
 * starts at NO_SEQUENCE. It is serializable so it can be kept in the job cache, and StatConsumer
 * reads it back from there at startup.
 */
package oracle.upgrade.autoupgrade.upgStat;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatJobCtl implements Serializable {

    private static final long serialVersionUID = -993530113977411911L;

    private final int jobId;
    /**
     * Held as an AtomicBoolean so a change made through setIgnorableValue is seen by other threads
     * without locking.
     */
    private final AtomicBoolean ignorable;

    private StatSequence currentSequence = StatSequence.NO_SEQUENCE;

    public StatJobCtl(int jobId, boolean ignorableValue) {
        this.jobId = jobId;
        this.ignorable = new AtomicBoolean(ignorableValue);
    }

    public int getJobId() {
        return jobId;
    }

    public StatSequence getCurrentSequence() {
        return currentSequence;
    }

    public void setCurrentSequence(StatSequence currentSequence) {
        this.currentSequence = currentSequence;
    }

    public boolean isIgnorable() {
        return ignorable.get();
    }

    public void setIgnorableValue(boolean value) {
        ignorable.set(value);
    }
}
