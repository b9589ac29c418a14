/*
 * Runs a fixed set of TimerEvent objects periodically on daemon threads. Events are registered
 * with addLast before start, and each is stored with its next due time. start launches a loop
 * thread that scans all events, hands each due one to a single-worker executor and waits for it,
 * then sleeps for the shortest event timer. Events therefore never run at the same time as each
 * other. stop shuts down both the worker and the loop thread.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class EventLoop {

  private final Language lang = Language.getInstance();

  /** This is simple thread executor which has only one Event Loop */
  private final ExecutorService executor =
        Executors.newFixedThreadPool(1 , runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setName("exec_loop");
            // Daemon, so a blocked event does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
    });

  /** This LinkedHashMap keeps each event and its next execution time */
  private final Map<TimerEvent, LocalDateTime> iEvents = new LinkedHashMap<>();
  private Thread thread = null;

  private final UpgLogger logger;

  /** Private constructor */
  private EventLoop(UpgLogger logger) {
    this.logger = logger;
  }

  /** Construct a EventLoop */
  public static EventLoop newInstance(UpgLogger logger) {
    return new EventLoop(logger);
  }

  /** Add event to EventLoop */
  public EventLoop addLast(TimerEvent event) {
    // The first due time adds both the initial delay and one timer period: an event with delay 15
    // and timer 30 added at 12:00:00 first runs at about 12:00:45. Adding the same event again
    // only replaces its due time, and insertion order sets the scan order.
    LocalDateTime firstExecution = LocalDateTime.now()
                                   .plusSeconds(event.initialDelay())
                                   .plusSeconds(event.timer());
    iEvents.put(event, firstExecution);
    return this;
  }

  /** Start the event queue */
  public void start() {
    List<String> eventClasses =
        iEvents.keySet().stream().map(e -> Utilities.getClassName(e.getClass()))
            .collect(Collectors.toList());
    logger.info(lang.entxt("LOG_ONE_VALUE", eventClasses));

    if (eventClasses.isEmpty()) {
      return;
    }

    // The sleep is fixed once here from the smallest timer, so events added after start do not
    // shorten it; with timers 20, 30 and 60 the loop wakes every 20 seconds.
    int sleep = minSleepTime();
    thread = new Thread("event_loop") {
      @Override
      public void run() {
        do {
          executeLoop();
          try {
            TimeUnit.SECONDS.sleep(sleep);
          } catch (InterruptedException e) {
            // Restoring the flag makes the while condition false, so an interrupt from stop ends
            // the loop.
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
          }
        } while (!Thread.currentThread().isInterrupted());
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /** This is the main loop executing the events */
  private void executeLoop() {
    for (Map.Entry<TimerEvent, LocalDateTime> entry : iEvents.entrySet()) {
      TimerEvent event = entry.getKey();
      LocalDateTime nextEventExecution = entry.getValue();
      LocalDateTime now = LocalDateTime.now();

      if (executor.isShutdown()) { // Check if shutdown received
        break;
      }

      // An event is due when its stored time is now or earlier.
      if (nextEventExecution.compareTo(now) <= 0) {
        logger.debug(
                "Running Event -> [" + Utilities.getClassName(event.getClass(), false)
                + "]");
        // After shutdownNow, submit throws RejectedExecutionException; it is ignored, and the next
        // entry hits the isShutdown check and breaks.
        try {
          Future<?> future = executor.submit(event);
          // Replacing the value of an existing key is not a structural change, so the iteration
          // over entrySet goes on. The next due time advances from the scheduled time, not from
          // when the run ended.
          iEvents.put(event, nextEventExecution.plusSeconds(event.timer()));
          try {
            // Blocking here keeps events serial, so one slow event delays every later event in
            // this scan.
            future.get();
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
          } catch (Exception e) {
            logger.warn(lang.entxt("JM_7"), e);
          }
        } catch (RejectedExecutionException ignored) {
        }
      }
    }
  }

  /** Stops event queue */
  public void stop() {
    logger.info(lang.entxt("START"));
    // shutdownNow interrupts a running event and makes any further submit fail.
    executor.shutdownNow();
    if (thread != null) thread.interrupt();
    logger.info(lang.entxt("END"));
  }

  /** Takes every event timer and finds the minimum by comparator. */
  private int minSleepTime() {
    // An empty map yields 1 second.
    return iEvents.keySet().stream()
        .min(Comparator.comparing(TimerEvent::timer))
        .map(TimerEvent::timer).orElse(1);
  }
}
