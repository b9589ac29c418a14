/*
 * Builds PatchSettings from the values set through the inherited builder setters; create only
 * constructs them, while createAndSet also registers them as the current settings.
 */
package oracle.patch.config;

import oracle.commons.config.CommonSettingsBuilder;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchSysParameter;

/**
 * This class is intended to provide methods to build PatchSettings object.
 */
public final class PatchSettingsBuilder
    extends CommonSettingsBuilder<PatchConfig, PatchSysParameter, PatchJob, PatchSettings, PatchSettingsBuilder> {

  @Override
  public PatchSettings create() {
    return new PatchSettings(this);
  }

  @Override
  public PatchSettings createAndSet() {
    PatchSettings settings = create();
    // Registers them both in PatchSettings and in the common Settings, so getInstance returns them
    // until reset.
    PatchSettings.setInstance(settings);
    return settings;
  }

}
