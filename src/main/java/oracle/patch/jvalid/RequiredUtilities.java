package oracle.patch.jvalid;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;

/**
 * Checks that the operating system utilities the creation of the new Oracle home runs are
 * found: the tools that extract and create the zip files of the images and patches and, out of
 * Windows, the ones that read and set the binary options of the home (ar and make).
 */
public class RequiredUtilities extends PatchValidable {

  private RequiredUtilities() {
  }

  public static RequiredUtilities newInstance() {
    return new RequiredUtilities();
  }

  @Override
  public boolean appliesTo(PatchConfig config, DeployMode depMode) {
    return config.isIncludeCreateTargetHome() && !depMode.isDownload() && !depMode.isAnalyze();
  }

  @Override
  public boolean isValidSetup(PatchConfig config, DeployMode depMode) {
    List<String> utilities = new ArrayList<>();
    utilities.add(oracle.patch.context.Constants.EXTRACT_UTILITY);
    utilities.add(oracle.patch.context.Constants.CREATE_ZIP_UTILITY);
    if (!Constants.IS_WINDOWS) {
      utilities.add("ar");
      utilities.add("make");
    }

    List<String> missing = new ArrayList<>();
    utilities.stream()
             .distinct()
             .filter(utility -> !Utilities.getUtilityPath(null, utility).isPresent())
             .forEach(missing::add);

    if (missing.isEmpty()) {
      return true;
    }

    String prefix = config.getPrefix().orElse("prefix");
    message = lang.txt("RQU_MISSING_UTILITIES", String.join(", ", missing), prefix);
    messageEN = lang.entxt("RQU_MISSING_UTILITIES", String.join(", ", missing), prefix);
    return false;
  }

  @Override
  public String validationSummary() {
    return lang.txt("RQU_SUMMARY");
  }
}
