package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;

/**
 * Holds the scheduling data of a job.
 *
 * 1. delay: the delay before the job starts
 * 2. datetime: the point in time associated with the delay
 */
public class TimeRecord {
    private final long delay;
    private final LocalDateTime dateTime;

    private TimeRecord(long delay, LocalDateTime dateTime) {
        this.dateTime = dateTime;
        this.delay = delay;
    }

    public static TimeRecord newInstance(long delay, LocalDateTime dateTime) {
        return new TimeRecord(delay, dateTime);
    }

    @Override
    public String toString() {
        return "TimeRecord{" +
                "delay=" + delay +
                ", dateTime=" + dateTime +
                '}';
    }

    public long getDelay() {
        return delay;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

}
