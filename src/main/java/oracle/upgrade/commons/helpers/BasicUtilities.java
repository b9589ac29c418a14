package oracle.upgrade.commons.helpers;

import java.io.File;

/**
 * Helpers that depend on nothing but the JDK, so that constants can be initialized with them.
 */
public final class BasicUtilities {

  private static final String CMD_EXE = "cmd.exe";

  private BasicUtilities() {
  }

  /**
   * Find the command interpreter of Windows: the ComSpec variable, else cmd.exe under the
   * SystemRoot (or windir) directory, else cmd.exe from the PATH.
   *
   * @return the path of cmd.exe, or just "cmd.exe" when it can not be located
   */
  public static String getWindowsCmd() {
    String comSpec = System.getenv("ComSpec");
    if (comSpec != null && !comSpec.trim().isEmpty()) {
      return comSpec.trim();
    }
    for (String var : new String[]{"SystemRoot", "windir"}) {
      String root = System.getenv(var);
      if (root != null && !root.trim().isEmpty()) {
        File cmd = new File(new File(root.trim(), "System32"), CMD_EXE);
        if (cmd.isFile()) {
          return cmd.getPath();
        }
      }
    }
    return CMD_EXE;
  }
}
