package oracle.upgrade.commons.pojos.tracing;

import oracle.commons.pojo.Directory;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;

/**
 * Stages of an upgrade job, in the order a full deployment walks through them.
 * <p>
 * The order a given job uses comes from its job definition; the constants below follow the
 * order of the deploy definitions: first the set up of the job, then the work before the
 * upgrade, the upgrade, the work after it and the end states.
 */
public enum Stage implements StageMethods {
  /**
   * Job is being set up
   */
  SETUP,
  /**
   * Job waits for its turn
   */
  PENDING,
  /**
   * Job is handed to the dispatcher
   */
  DISPATCH,
  /**
   * Target Oracle home is created
   */
  CREATEORACLEHOME,
  /**
   * PDB is cloned into the target CDB
   */
  CLONEPDB,
  /**
   * Refreshable PDB clone is refreshed
   */
  REFRESHPDB,
  /**
   * Guaranteed restore point is created
   */
  GRP,
  /**
   * Database is analyzed
   */
  PREUPGRADE,
  /**
   * Checks run before the upgrade
   */
  PRECHECKS,
  /**
   * Fixups run before the upgrade
   */
  PREFIXUPS,
  /**
   * Database is shut down in the source home
   */
  DRAIN,
  /**
   * Database is upgraded
   */
  DBUPGRADE,
  /**
   * PDBs are upgraded
   */
  PDBSUPG,
  /**
   * Non-CDB is unplugged and plugged as a PDB
   */
  UNPLUGWORK,
  /**
   * Non-CDB is converted to a PDB
   */
  NONCDBTOPDB,
  /**
   * Checks run after the upgrade
   */
  POSTCHECKS,
  /**
   * Fixups run after the upgrade
   */
  POSTFIXUPS,
  /**
   * Configuration files and services are moved to the target home
   */
  POSTUPGRADE,
  /**
   * System files (oratab, registry, cluster) are updated
   */
  SYSUPDATES,
  /**
   * Database is flashed back to the guaranteed restore point
   */
  GRPRESTORE,
  /**
   * Job finished
   */
  COMPLETED;

  @Override
  public boolean isPre() {
    return this == PRECHECKS || this == PREFIXUPS;
  }

  @Override
  public boolean isPost() {
    return this == POSTCHECKS || this == POSTFIXUPS;
  }

  @Override
  public boolean isFixUps() {
    return this == PREFIXUPS || this == POSTFIXUPS;
  }

  @Override
  public boolean isJobDone() {
    return this == COMPLETED;
  }

  @Override
  public Directory getDirectory() {
    switch (this) {
      case SETUP:
        return UpgradeDirectory.SETUP_DIR;
      case CREATEORACLEHOME:
        return UpgradeDirectory.CREATEORACLEHOME_DIR;
      case CLONEPDB:
      case REFRESHPDB:
        return UpgradeDirectory.CLONEPDB_DIR;
      case GRP:
      case GRPRESTORE:
        return Directory.GRP_DIR;
      case PREUPGRADE:
        return UpgradeDirectory.PREUPGRADE_DIR;
      case PRECHECKS:
        return Directory.PRECHECKS_DIR;
      case PREFIXUPS:
        return Directory.PREFIXUPS_DIR;
      case DRAIN:
        return UpgradeDirectory.DRAIN_DIR;
      case DBUPGRADE:
      case PDBSUPG:
        return UpgradeDirectory.DBUPGRADE_DIR;
      case UNPLUGWORK:
        return UpgradeDirectory.UNPLUG_DIR;
      case NONCDBTOPDB:
        return UpgradeDirectory.NONCDB_TO_PDB_DIR;
      case POSTCHECKS:
        return Directory.POSTCHECKS_DIR;
      case POSTFIXUPS:
        return Directory.POSTFIXUPS_DIR;
      case POSTUPGRADE:
        return UpgradeDirectory.POSTUPGRADE_DIR;
      case SYSUPDATES:
        return UpgradeDirectory.SYSUPDATES_DIR;
      default: // PENDING, DISPATCH, COMPLETED
        return Directory.JOB_DIRECTORY;
    }
  }
}
