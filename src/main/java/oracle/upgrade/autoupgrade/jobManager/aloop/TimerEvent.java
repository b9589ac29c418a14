/*
 * Runnable for EventLoop: timer() seconds between runs, initialDelay() extra first seconds.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

public abstract class TimerEvent implements Runnable {

  public abstract int timer();

  int initialDelay() {
    return 0;
  }

}
