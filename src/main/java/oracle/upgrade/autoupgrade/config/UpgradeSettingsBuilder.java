/*
 * Builds UpgradeSettings from the options gathered by the shared builder base. create only returns
 * a new object, while createAndSet also installs it as the global instance.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.commons.config.CommonSettingsBuilder;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * This class is intended to provide methods to build UpgradeSettings object.
 */
public final class UpgradeSettingsBuilder
    extends CommonSettingsBuilder<UpgradeConfig, UpgradeSysParameter, UpgradeJob, UpgradeSettings, UpgradeSettingsBuilder> {

  @Override
  public UpgradeSettings create() {
    return new UpgradeSettings(this);
  }

  @Override
  public UpgradeSettings createAndSet() {
    UpgradeSettings settings = create();
    // Replaces any earlier instance in both UpgradeSettings and the base Settings.
    UpgradeSettings.setInstance(settings);
    return settings;
  }

}
