package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.PrintWriter;

/**
 * Implementation of <code>PasswordConsumer</code> which writes to a <code>PrintWriter</code> for passwords.
 *
 */
class ProcessPasswordWriter implements PasswordConsumer {

  /**
   * Constructor.
   *
   * @param writer the writer to write the password to
   */
  ProcessPasswordWriter(PrintWriter writer) {
    this.writer = writer;
  }

  @Override
  public void usePassword(char[] password) {
    if (password == null) {
      return;
    }
    writer.write('"');
    writer.write(password);
    writer.write('"');
    writer.println();
  }

  private final PrintWriter writer;
}
