/*
 * Rules validator that hands the builders the single DownloadFiles validation, with its settings
 * supplied by the PatchSettings singleton.
 */
package oracle.patch.config.links;

import java.util.Collections;
import java.util.List;

import oracle.commonx.config.jvalid.Validable;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.jvalid.DownloadFiles;

/**
 * Derived Class for Downloading Files
 */
class DownloadFilesValidator extends PatchRulesValidator {
  /**
   * Create a new rules validator.
   */
  public DownloadFilesValidator() { super(PatchSettings::getInstance); }

  /**
   * Provide the download files validation for the builders.
   *
   * @param gear the gear containing all settings for this mode
   * @return list holding the download files validation
   */
  @Override
  public List<Validable<PatchConfig>> getPatchValidations(
      PatchSettingsGear gear) {
    // Returns an immutable one-element list holding a fresh DownloadFiles instance on each call;
    // the gear is not used.
    return Collections.singletonList(DownloadFiles.newInstance());
  }
}
