/*
 * Holds the parsed settings as one process-wide instance and answers the upgrade-specific
 * questions its shared base class asks. These are which system parameters serve as the console
 * timer and the checks abort timer, and which HTTP codes are retried. setInstance must run before
 * getInstance; isSettingsDefined lets callers check first.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * This class is intended to provide API to settings defined during init phase.
 * This class holds parsed configuration.
 */
public final class UpgradeSettings extends CommonSettings<UpgradeConfig, UpgradeSysParameter, UpgradeJob> {

  /**
   * Stays null until setInstance runs; getInstance and isSettingsDefined both read it.
   */
  private static UpgradeSettings settings = null;

  public UpgradeSettings(UpgradeSettingsBuilder builder) {
    super(builder);
  }

  public static void setInstance(UpgradeSettings iSettings) {
    // requireNonNull throws before the assignment, so a null argument never replaces a stored
    // instance; the same object is then registered with the base Settings.
    settings = Objects.requireNonNull(iSettings);
    Settings.setInstance(settings);
  }

  public static UpgradeSettings getInstance() {
    // Calling before setInstance fails with an IllegalStateException that carries no message.
    if (settings == null) {
      throw new IllegalStateException();
    }
    return settings;
  }

  public static boolean isSettingsDefined(){
    return settings != null;
  }

  @Override
  public UpgradeSysParameter getLsjNoConsoleTimerParameter() {
    return UpgradeSysParameter.LSJ_NO_CONSOLE_TIMER;
  }

  @Override
  public UpgradeSysParameter getSystemChecksAbortTimer() {
    return UpgradeSysParameter.DB_CHECKS_ABORT_TIMER;
  }

  @Override
  public List<Integer> getRetryHttpCodes() {
    // Only 503 is retried, returned as an immutable one-element list.
    return Collections.singletonList(503);
  }

  /**
   * Method returns info that the object was initialized.
   * @return Initialized
   */
  @Override
  public String toString() {
    return "Initialized";
  }

}
