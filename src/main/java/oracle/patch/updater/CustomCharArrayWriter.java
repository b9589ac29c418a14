package oracle.patch.updater;

import java.io.CharArrayWriter;
import java.util.Arrays;

/**
 * Extension of CharArrayWriter to handle security issues
 * 
 */
class CustomCharArrayWriter extends CharArrayWriter {
  public CustomCharArrayWriter() {}

  /**
   * Override close method to clear the internal buffer and reset any pointers
   */
  @Override
  public void close() {
    super.close();
    Arrays.fill(buf, (char) 0);
    reset();
  }
}
