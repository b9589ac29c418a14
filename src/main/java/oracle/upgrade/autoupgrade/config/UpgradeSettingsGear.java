package oracle.upgrade.autoupgrade.config;

import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.crafter.Crafteable;
import oracle.upgrade.autoupgrade.config.crafter.FullUpgCreator;
import oracle.upgrade.autoupgrade.config.crafter.HalfUpgCreator;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * What the startup links of the upgrade utility work out, handed from one link to the next: the
 * common part of {@link CommonGear} and the upgrade's own part (the validators of the databases of the
 * entries, the entries that relocate their PDBs, the crafter of the entries).
 */
public final class UpgradeSettingsGear extends CommonGear<UpgradeConfig, UpgradeSysParameter, UpgradeConfigBuilder, UpgradeJob> {

  public UpgradeSettingsGear() {
    super(UpgradeConfigParameters.class, UpgradeSysParameter.values());
  }

  /**
   * @param prefix prefix of an entry
   * @return the validator of the database of the entry
   * @throws IllegalStateException if the database of the entry was not resolved
   */
  @Override
  public UpgradeSourceDBValidator getValidator(String prefix) {
    Object validator = super.getValidator(prefix);
    if (!(validator instanceof UpgradeSourceDBValidator)) {
      throw new IllegalStateException(prefix);
    }
    return (UpgradeSourceDBValidator) validator;
  }

  /**
   * @return the crafter that works out the configuration of an entry: in upgrade mode the database already
   *         runs from the target home, so only the part the upgrade itself needs is worked out
   */
  public Crafteable getCrafter() {
    return getDeployMode() == DeployMode.UPGRADE ? new HalfUpgCreator() : new FullUpgCreator();
  }

  /**
   * @param prefix prefix of an entry
   * @return true if the entry relocates its PDBs over database links (source_dblink given)
   */
  @Override
  public boolean isRelocatePrefix(String prefix) {
    FileParser parser = getConfigFileParser();
    if (parser == null) {
      return false;
    }
    String key = UpgradeConfigParameters.sourceDbLink.getLocalKey(prefix);
    return parser.getProperties().stringPropertyNames().stream()
        .anyMatch(k -> k.equals(key) || k.startsWith(key + "."));
  }
}
