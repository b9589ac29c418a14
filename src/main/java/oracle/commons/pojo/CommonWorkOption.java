package oracle.commons.pojo;

public interface CommonWorkOption {


  /**
   * @return true for version upgrade operations, else false
   */
  boolean isInPlaceUpgrade();

  boolean isProactiveFixups();

  /**
   * @return true for non-CDB to PDB operations
   */
  boolean isNoncdb2pdb();

  /**
   * @return true for unplug operations
   */
  boolean isUnplug();

  /**
   * @return true for unplug relocate operations
   */
  boolean isUnplugRelocate();

  /**
   * @return true for standby deploy operations
   */
  boolean isStandbyDeploy();

  /**
   * @return true for PDB upgrade operations
   */
  boolean isPdbUpgrade();

  boolean pluginBeforeUpgrade();


  /**
   * @return true for non-CDB conversion operations
   */
  boolean isNonCDBConverison();

  boolean isPlugOperation();

  /**
   * @return true when source and target pdb have the same version
   */
  boolean isSameVerPdb();

  /****
   *
   * @return true if the operation supports RAC rolling patching
   */
  boolean supportsRacRollingPatching();
}
