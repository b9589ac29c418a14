/*
 * Command-line entry point: main runs the patch utility with no gear and exits the JVM with its
 * code. runAutoPatch lets package code pass a gear and get the ExitCode back without exiting.
 */
package oracle.patch.boot;

import oracle.commons.boot.CommonBoot;
import oracle.commons.helpers.Utilities;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.patch.config.PatchSettingsGear;

public class PatchBoot
{

  private PatchBoot()
  {}

  public static void main(String[] args)
  {
    final ExitCode exitCode = runAutoPatch(args,null);
    Utilities.exitJVM(exitCode);
  }

  static ExitCode runAutoPatch(String[] args, PatchSettingsGear gear)
  { return CommonBoot.startUtility(() -> AutoPatchMain.newInstance(gear,args)); }
}
