/*
 * Checks, for Linux target-home creation, whether the source environment's temp directory sits on
 * a mount flagged noexec. It runs mount and picks the line whose mount point is the longest prefix
 * of the temp path. The check fails only if that chosen line contains noexec; when mount cannot be
 * run (COM140), it prints a notice and passes.
 */
package oracle.patch.jvalid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM140;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;

public class TempExecPrivilege extends PatchValidable {
  
  private TempExecPrivilege() {
  }
  
  public static TempExecPrivilege newInstance() {
    return new TempExecPrivilege();
  }
  
  @Override
  public boolean appliesTo(PatchConfig config, DeployMode depMode) {
    return config.isIncludeCreateTargetHome() && config.getAruPlatformDetails().isLinux();
  }
  
  @Override
  public boolean isValidSetup(PatchConfig config, DeployMode depMode) {
    try {
      UpgLogger logger = Utilities.getNoLoggingLogger();
      String result = Utilities.runUtility("mount", Collections.emptyList(), logger);
      String tmpdir = ExecutionEnv.getSourceEnv(config).getTmpDir().orElse("/tmp");
      // The trailing slash matches mountPoint's output, so a "/tmp" path becomes "/tmp/" and is
      // not matched by a mount point such as "/tmpfs/".
      String tmpPath = tmpdir.endsWith("/") ? tmpdir : tmpdir + "/";
      
      Optional<String> value =
          Arrays.stream(result.split(Constants.NEW_LINE))
                .collect(Collectors.toList())
                .stream()
                .filter(item -> {
                  String mp = mountPoint(item);
                  return mp != null && tmpPath.startsWith(mp);
                })
                .max(Comparator.comparingInt(item -> mountPoint(item).length()))
                .filter(item -> item.contains("noexec"));
      if (!value.isPresent())
        return true;
      message = lang.txt("TEP_M3",tmpdir, config.getPrefix().orElse("prefix"));
      messageEN = lang.entxt("TEP_M3",tmpdir, config.getPrefix().orElse("prefix"));
      return false;
    } catch (COM140 e) {
      StdUtil.println(lang.txt("TEP_M2"));
      return true;
    }
  }
  
  /**
   * Takes the text between " on " and the next " type " and appends a slash; "tmpfs on /tmp type
   * tmpfs (rw,noexec)" gives "/tmp/". Returns null when either marker is missing.
   */
  private static String mountPoint(String line) {
    int start = line.indexOf(" on ");
    int end = start < 0 ? -1 : line.indexOf(" type ", start + 4);
    if (end < 0)
      return null;
    String mp = line.substring(start + 4, end);
    return mp.endsWith("/") ? mp : mp + "/";
  }
  
  @Override
  public String validationSummary() {
    return lang.txt("TEP_M1");
  }
}
