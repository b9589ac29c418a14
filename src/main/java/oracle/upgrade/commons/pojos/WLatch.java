package oracle.upgrade.commons.pojos;

/**
 * A count down latch whose count can be set again, so the same latch serves several rounds of
 * checks or fixups. {@link #await()} returns once the count reaches zero.
 */
public final class WLatch {

  private long count;

  private WLatch(long count) {
    if (count < 0) {
      throw new IllegalArgumentException(String.valueOf(count));
    }
    this.count = count;
  }

  /**
   * @return a latch with a count of zero
   */
  public static WLatch newInstance() {
    return new WLatch(0);
  }

  /**
   * @param count initial count
   * @return a latch with the given count
   */
  public static WLatch newInstance(long count) {
    return new WLatch(count);
  }

  /**
   * Set the count to a new value. Waiting threads are released when it is zero.
   *
   * @param count new count
   */
  public synchronized void reset(long count) {
    if (count < 0) {
      throw new IllegalArgumentException(String.valueOf(count));
    }
    this.count = count;
    if (this.count == 0) {
      notifyAll();
    }
  }

  /**
   * Decrease the count by one, releasing the waiting threads when it reaches zero.
   */
  public synchronized void countDown() {
    if (count > 0) {
      count--;
      if (count == 0) {
        notifyAll();
      }
    }
  }

  /**
   * @return current count
   */
  public synchronized long getCount() {
    return count;
  }

  /**
   * Wait until the count is zero.
   *
   * @throws InterruptedException when the waiting thread is interrupted
   */
  public synchronized void await() throws InterruptedException {
    while (count > 0) {
      wait();
    }
  }

  @Override
  public synchronized String toString() {
    return "WLatch[count=" + count + "]";
  }
}
