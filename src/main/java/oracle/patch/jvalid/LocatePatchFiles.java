/*
 * Finds the patch files usable for a config in its folder and stores them, de-duplicated by patch
 * ID, in the static fileMap under that config. isValidSetup logs the folder's zip files, then asks
 * each patch locator in turn for patches. It skips a locator when an RU gold image already found
 * says so, and stops at the first exception or broken rule. When patches were found, it requires
 * OPatch and checks its version against the list, reporting failures through the inherited message
 * fields.
 */
package oracle.patch.jvalid;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.aru.AruUtils;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.apply.ApplyOPatch;
import oracle.patch.apply.PatchLocator;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.RuGoldImage;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.utils.errors.AutoPatchException;

public class LocatePatchFiles extends PatchValidable {
  
  /**
   * Static map shared across instances and keyed by config. The entry is put before locating, so a
   * run that fails afterwards leaves it holding whatever patches were found up to that point.
   */
  public static final Map<PatchConfig, List<Patchable>> fileMap = new HashMap<>();
  private final UpgLogger logger;
  
  private LocatePatchFiles() {
    logger = AruUtils.getInstance().getAruLogger();
  }
  
  public static LocatePatchFiles newInstance() {
    return new LocatePatchFiles();
  }
  
  @Override
  public boolean appliesTo(PatchConfig config, DeployMode depMode) {
    // Runs only when the deploy mode is not a download mode.
    return !depMode.isDownload();
  }
  
  @Override
  public boolean isValidSetup(PatchConfig config, DeployMode depMode) {
    logger.info(lang.entxt("START"));
    Path folder = config.getFolder();
    try {
      ZipUtils.logAllZipFiles(folder, logger);
    } catch (IOException e) {
      logger.warn("", e);
      messageEN = lang.entxt("LPF_LOADING_FAILURE", folder, e.getMessage());
      message = lang.txt("LPF_LOADING_FAILURE", folder, e.getLocalizedMessage());
      return false;
    }
    List<Patchable> patches = new ArrayList<>();
    fileMap.put(config, patches);
    
    for (PatchLocator locator : PatchUtilities.getPatchLocators(config, logger)) {
      logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(locator.getClass())));
      // Checks only the patches gathered so far, so locator order decides which RU gold images can
      // cause a later locator to be skipped.
      boolean skip =
          patches.stream()
                 .filter(patch -> patch instanceof RuGoldImage)
                 .map(gi -> (RuGoldImage) gi)
                 .anyMatch(ru -> ru.skipLocator(locator.getPatchApply()));
      
      logger.info(lang.entxt("LOG_ONE_VALUE", skip));
      if (skip)
        continue;
      try {
        patches.addAll(locator.getPatchesToUse(config));
      } catch (AutoPatchException e) {
        logger.warn("UNEXPECTED_ERR", e);
        messageEN = lang.entxt("LPF_LOADING_FAILURE", folder, e.getCustomCause(true));
        message = lang.txt("LPF_LOADING_FAILURE", folder, e.getCustomCause(false));
        return false;
      } catch (IOException e) {
        logger.warn("UNEXPECTED_ERR", e);
        messageEN = lang.entxt("LPF_LOADING_FAILURE", folder, e.getMessage());
        message = lang.txt("LPF_LOADING_FAILURE", folder, e.getLocalizedMessage());
        return false;
      }
      // A broken rule ends the run after that locator's patches have already been added to the
      // list.
      messageEN = locator.getBrokenRuleDetailsEN().orElse(null);
      message = locator.getBrokenRuleDetails().orElse(null);
      if (messageEN != null || message != null)
        return false;
    }
    
    if (patches.isEmpty()) {
      messageEN = lang.entxt("LPF_NO_PATCHES");
      message = lang.txt("LPF_NO_PATCHES");
      return  false;
    }
    // Replaces the list with one that keeps the first patch for each patch ID in its original
    // order; for example, [A, B, A'] where A' shares A's ID becomes [A, B].
    fileMap.put(
        config,
        
        new ArrayList<>(
            patches.stream()
                   .collect(
                       Collectors.toMap(
                           Patchable::getPatchId, Function.identity(),
                           (existing, replacement) -> existing,
                           LinkedHashMap::new
                       )
                   )
                   .values()
        )
    );
  
    // Element 0 of each error array is the English text and element 1 the localized text, matching
    // messageEN and message.
    Optional<String[]> requireErrors = ApplyOPatch.requireOPatch(config);
    if (requireErrors.isPresent()) {
      messageEN = requireErrors.get()[0];
      message = requireErrors.get()[1];
      return false;
    }
  
    Optional<String[]> versionErrors = ApplyOPatch.evaluateOPatchVersion(config, fileMap.get(config), logger);
    if (versionErrors.isPresent()) {
      messageEN = versionErrors.get()[0];
      message = versionErrors.get()[1];
  
      return false;
    }
    return true;
  }
  
  @Override
  public String validationSummary() {
    return lang.txt("LPF_SUMMARY");
  }
}
