/*
 * Draws a console progress indicator on its own thread, picking one of four render loops from
 * barType, with classic as the fallback for unknown values. Other threads set progress through
 * volatile fields, and the chosen loop polls them, redrawing the same line with a carriage return
 * or backspaces. It stops when progress reaches 100, when setDone is called, or when the thread is
 * interrupted, depending on the style. Output goes straight to System.out as bytes.
 */
package oracle.commonx.utils.ux;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;

public class ProgressBar extends Thread {

  /**
   * Progress value treated as complete by every loop except justSpin.
   */
  private static final int THRESHOLD = 100;
  /**
   * Volatile so the drawing thread sees values written by other threads without locking.
   */
  private volatile int progress = 0;
  private final String message;
  private final String barType;
  /**
   * Only downloadSpin reads this flag.
   */
  private volatile boolean isDone = false;

  public ProgressBar(String message, String barType) {
    super.setName("ProgressBar");
    this.message = message;
    this.barType = barType;
  }

  @Override
  public void run() {
    createBar();
  }

  public void setProgress(double progress) {
    // Truncates toward zero and caps at 100: 99.7 becomes 99 and 150.2 becomes 100; the int
    // overload below stores the value as given.
    this.progress = Math.min(THRESHOLD, (int) progress);
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  private void classicBar() {
    int increment;
    try {
      do {
        // Maps progress to a colon count: 0 gives 1, 50 gives 26, 98 gives 50.
        increment = (progress + 2) / 2;
        // A new char array holds NUL characters, so replacing them yields a string of n colons.
        String bar = new String(new char[increment]).replace("\0", ":");
        // The leading carriage return moves back to column 0 so each frame overwrites the last;
        // the bar is padded to 50 columns and the number to 3.
        String value = "\r" + String.format("[%1$-50s] %2$-3s", bar, progress) + "%";
        System.out.write(value.getBytes());
        TimeUnit.MILLISECONDS.sleep(500);
      } while (progress < THRESHOLD);
      StdUtil.println("\n" + this.message);
    } catch (InterruptedException | IOException e) {
      // Restores the interrupt status for either exception, so later code on this thread can see
      // it.
      Thread.currentThread().interrupt();
    }
  }

  private void rollBar() {
    String anim = "|/-\\";
    int idx = 0;
    try {
      String data;
      while (this.progress < THRESHOLD) {
        // idx++ % 4 cycles through the four spinner characters, one per 50 ms frame.
        data = "\r" + anim.charAt(idx++ % anim.length()) + " " + progress + "%";
        System.out.write(data.getBytes());
        TimeUnit.MILLISECONDS.sleep(50);
        // Resets before the increment would wrap to a negative value, which would make the
        // remainder negative and charAt throw.
        if (idx == Integer.MAX_VALUE) {
          idx = 0;
        }
      }

      // The final frame uses index 100 % 4 = 0 and prints the constant 100 rather than the field.
      data = "\r" + anim.charAt(THRESHOLD % anim.length()) + " " + THRESHOLD + "%";
      System.out.write(data.getBytes());

    } catch (InterruptedException | IOException e) {
      //Actually nothing to do here
    }
  }

  private void justSpin() {
    String anim = "|/-\\";
    int idx = 0;
    try {
      //printing space in order to prevent \b character print before text
      System.out.write(" ".getBytes());
      String data;
      // Ignores progress and runs until the thread is interrupted.
      while (!Thread.currentThread().isInterrupted()) {
        // The backspace steps over the previous spinner character, which is why a space is written
        // first.
        data = "\b" + anim.charAt(idx++ % anim.length());
        System.out.write(data.getBytes());
        TimeUnit.MILLISECONDS.sleep(50);
        if (idx == anim.length()) {
          idx = 0;
        }
      }
    } catch (InterruptedException e) {

      try {
        // Backspace, space, backspace erases the last spinner character and leaves the cursor
        // where it started.
        System.out.write("\b \b".getBytes());
      } catch (IOException e1) {
        //Actually nothing to do here
      }

      // sleep clears the interrupt flag when it throws, so it is set again here.
      Thread.currentThread().interrupt();
    } catch (IOException e) {
      //actually nothing to do here
    }
  }

  private void downloadSpin() {
    String anim = "|/-\\";
    byte[] backspace = "\b".getBytes();
    int idx = 0;
    try {
      System.out.write(
          (message + " ").getBytes()
      );

      String data = "";

      while (progress < THRESHOLD && !isDone) {
        // Frames vary in width, so exactly as many backspaces as the last frame's length are
        // written: "| 9%" needs 4 and "/ 10%" needs 5.
        for (int i = 0; i < data.length(); i++) {
          System.out.write(backspace);
        }

        data = String.format("%s %s%%", anim.charAt(idx++), progress);
        System.out.write(data.getBytes());
        TimeUnit.MILLISECONDS.sleep(50);
        if (idx == anim.length()) {
          idx = 0;
        }

      }

      // The completion text replaces the last frame only at exactly 100; if setDone ended the loop
      // first, the last frame stays.
      if (progress == THRESHOLD) {
        for (int i = 0; i < data.length(); i++) {
          System.out.write(backspace);
        }
        data = String.format("- %s", Language.getInstance().txt("PB_DOWNLOAD_100"));
        System.out.write(data.getBytes());
      }


    } catch (InterruptedException | IOException e) {
      //Actually nothing to do here
    }
  }

  public void setDone(TimeUnit unit, long timeout) throws InterruptedException {
    // Blocks the calling thread for the timeout, then downloadSpin sees the flag within about one
    // 50 ms frame.
    unit.sleep(timeout);
    this.isDone = true;
  }

  private void createBar() {
    switch (this.barType) {
      case "CLASSIC":
        this.classicBar();
        break;
      case "SPIN":
        this.rollBar();
        break;
      case "DOWNLOAD_SPIN":
        this.downloadSpin();
        break;
      case "JUST_SPIN":
        this.justSpin();
        break;
      default:
        this.classicBar();
        break;
    }
  }

}
