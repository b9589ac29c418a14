/*
 * Contract for a schedulable, stoppable upgrade job: it exposes its job data and its scheduled
 * future, reports whether its thread is running, and records status reports.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.processes.Stoppable;

public interface AbstractJob extends Runnable, Stoppable {
  CommonJob<?, ?, ?> getJob();

  void setFuture(ScheduledFuture<?> future);

  Optional<ScheduledFuture<?>> getFuture();

  Optional<Thread> getJobThread();

  boolean isRunning();

  void updateStatusReport(final Status status, String cause, String reason,
                          String info, String errorDetails);
}
