package oracle.upgrade.autoupgrade.utils.rollback;

/**
 * Names of the job context entries recording what a job changed on the system, read back when
 * the job is restored.
 */
public enum RollBackList {
  /** Backups of the spfile taken during the drain. */
  SPFILE_BACK_UP,
  /** The cluster database was stopped in the source home. */
  RAC_STOPPED_SOURCE,
  /** The cluster database was registered with the target home. */
  RAC_IN_TARGET,
  /** The cluster registration of the database was upgraded. */
  RAC_META_UPGRADE,
  /** The spfile was created in the target home for the cluster database. */
  RAC_CREATED_SPFILE_IN_TARGET,
  /** Password-protected wallet file copied into the target home. */
  WALLET_EWALLET,
  /** Auto-login wallet file copied into the target home. */
  WALLET_CWALLET,
  /** Password-protected wallet file copied over an existing one. */
  OVERRIDE_EWALLET,
  /** Auto-login wallet file copied over an existing one. */
  OVERRIDE_CWALLET;

  /**
   * @param prefix what the entry is for (e.g. an instance name)
   * @return the name of this entry for that prefix
   */
  public String createPrefix(String prefix) {
    return prefix + "_" + name();
  }
}
