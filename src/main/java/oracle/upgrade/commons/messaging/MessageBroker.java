package oracle.upgrade.commons.messaging;

import java.util.Observable;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Hands values between the threads that work on a job and are not part of its dispatcher (the
 * statistics tasks). A value is stored in, or removed from, the cache of the job; the observers
 * (the jobs monitor) are then told that the job changed, with the job as argument.
 */
@SuppressWarnings("deprecation")
public final class MessageBroker extends Observable {

  private static final MessageBroker INSTANCE = new MessageBroker();

  private MessageBroker() {
  }

  /**
   * @return the broker of the utility
   */
  public static MessageBroker getInstance() {
    return INSTANCE;
  }

  /**
   * Store a value in the cache of a job.
   *
   * @param key   key of the value
   * @param value value to store, must be serializable
   * @param job   job whose cache holds the value
   */
  public void saveToCache(ContextValues key, Object value, UpgradeJob job) {
    synchronized (this) {
      job.saveToCache(key, value);
      job.pulse();
      setChanged();
    }
    notifyObservers(job);
  }

  /**
   * Remove a value from the cache of a job.
   *
   * @param key key of the value
   * @param job job whose cache holds the value
   */
  public void removeToCache(ContextValues key, UpgradeJob job) {
    synchronized (this) {
      job.removeFromCache(key);
      job.pulse();
      setChanged();
    }
    notifyObservers(job);
  }
}
