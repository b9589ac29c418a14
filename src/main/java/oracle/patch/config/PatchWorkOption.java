package oracle.patch.config;

import oracle.commons.pojo.CommonWorkOption;

/**
 * Enum for the selected patching work option.
 *
 * Patching always works in place on the database, moving it from the source home to the target
 * home: normal for a primary database and standbyDeploy for a physical standby in deploy mode.
 */
public enum PatchWorkOption implements CommonWorkOption {
  normal, standbyDeploy;

  @Override
  public boolean isInPlaceUpgrade() {
    return this == normal;
  }

  @Override
  public boolean isProactiveFixups() {
    return false;
  }

  @Override
  public boolean isNoncdb2pdb() {
    return false;
  }

  @Override
  public boolean isUnplug() {
    return false;
  }

  @Override
  public boolean isUnplugRelocate() {
    return false;
  }

  @Override
  public boolean isStandbyDeploy() {
    return this == standbyDeploy;
  }

  @Override
  public boolean isPdbUpgrade() {
    return false;
  }

  @Override
  public boolean pluginBeforeUpgrade() {
    return false;
  }

  @Override
  public boolean isNonCDBConverison() {
    return false;
  }

  @Override
  public boolean isPlugOperation() {
    return false;
  }

  @Override
  public boolean isSameVerPdb() {
    return false;
  }

  /**
   * Only the patching of a primary database can run in RAC rolling mode.
   */
  @Override
  public boolean supportsRacRollingPatching() {
    return this == normal;
  }
}
