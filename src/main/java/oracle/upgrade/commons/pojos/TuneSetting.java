package oracle.upgrade.commons.pojos;

/**
 * Settings a job can be tuned with through its tune_setting parameter, e.g.
 * {@code tune_setting=distributed_upgrade=true,proactive_fixups=true}.
 */
public enum TuneSetting {
  /**
   * Upgrade the PDBs of a CDB across the nodes of a cluster
   */
  DISTRIBUTED_UPGRADE,
  /**
   * Run the post upgrade fixups of each PDB as soon as the PDB is upgraded
   */
  PROACTIVE_FIXUPS,
  /**
   * Open the PDBs as soon as they are upgraded
   */
  MAKE_PDBS_AVAILABLE,
  /**
   * Degree of the PARALLEL hint of the queries on the tablespaces
   */
  QUERY_HINT_PARALLEL,
  /**
   * Number of PDBs recompiled at the same time
   */
  UTLRP_PDB_IN_PARALLEL
}
