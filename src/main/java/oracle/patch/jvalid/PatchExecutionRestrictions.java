package oracle.patch.jvalid;

import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.PatchMethod;

/**
 * Refuses the patching set-ups the patch jobs cannot carry out:
 * <ul>
 *   <li>patching the source home in place: the jobs always install a new home (out-of-place, or a
 *   clone of the source home) and move the database to it;</li>
 *   <li>keeping the database online while patching, which is only possible on a cluster, patching
 *   the nodes one after the other.</li>
 * </ul>
 */
public class PatchExecutionRestrictions extends PatchValidable {

  private PatchExecutionRestrictions() {
  }

  public static PatchExecutionRestrictions newInstance() {
    return new PatchExecutionRestrictions();
  }

  @Override
  public boolean appliesTo(PatchConfig config, DeployMode depMode) {
    return !depMode.isDownload();
  }

  @Override
  public boolean isValidSetup(PatchConfig config, DeployMode depMode) {
    String prefix = config.getPrefix().orElse("prefix");

    if (config.getPatchMethod() == PatchMethod.INPLACE) {
      message = lang.txt("PER_INPLACE_NOT_SUPPORTED", prefix);
      messageEN = lang.entxt("PER_INPLACE_NOT_SUPPORTED", prefix);
      return false;
    }

    if (config.getDbAvailability() == DbAvailability.ONLINE && !config.isTargetDbRac()) {
      message = lang.txt("PER_ONLINE_REQUIRES_RAC", prefix);
      messageEN = lang.entxt("PER_ONLINE_REQUIRES_RAC", prefix);
      return false;
    }

    return true;
  }

  @Override
  public String validationSummary() {
    return lang.txt("PER_SUMMARY");
  }
}
