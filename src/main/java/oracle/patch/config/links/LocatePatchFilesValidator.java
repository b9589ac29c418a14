/*
 * Rules validator that hands the builders the single LocatePatchFiles validation, with its
 * settings supplied by the PatchSettings singleton.
 */
package oracle.patch.config.links;

import java.util.Collections;
import java.util.List;

import oracle.commonx.config.jvalid.Validable;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.jvalid.LocatePatchFiles;

/**
 * Derived Class for Locating Patch Files
 */
class LocatePatchFilesValidator extends PatchRulesValidator {
  /**
   * Create a new rules validator.
   */
  public LocatePatchFilesValidator() { super(PatchSettings::getInstance); }

  /**
   * Provide the locate patch files validation for the builders.
   *
   * @param gear the gear containing all settings for this mode
   * @return list holding the locate patch files validation
   */
  @Override
  public List<Validable<PatchConfig>> getPatchValidations(
      PatchSettingsGear gear) {
    // Returns an immutable one-element list holding a fresh LocatePatchFiles instance on each
    // call; the gear is not used.
    return Collections.singletonList(LocatePatchFiles.newInstance());
  }
}
