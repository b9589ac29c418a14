/*
 * Declares, as static constants, the parameters that the upgrade reads from its configuration file
 * beyond the common ones. Each constant is built by a ConfigParameter factory, which fixes its
 * scope and its default. Other code reads values through these constants together with an entry
 * prefix: TargetCDBValidator does so for target_base and the target admin directories, and
 * TuneSettingsParser parses tune_setting. Most defaults are the strings "NO" or "N/A". target_base
 * alone uses the required factory, and the four pfile parameters take no default at all.
 */
package oracle.upgrade.autoupgrade.config;

import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalGlobalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalNestedParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalNonInheritedParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalOverridableParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newRequiredOverridableParameter;

import oracle.commons.config.CommonConfigParameters;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * The parameters of the upgrade configuration file: the common ones of {@link CommonConfigParameters}
 * and those only the upgrade reads.
 */
public final class UpgradeConfigParameters extends CommonConfigParameters {

  /**
   * Private, so the class is never instantiated; callers use its static fields directly.
   */
  private UpgradeConfigParameters() {
    super();
  }

  // global parameters
  public static final ConfigParameter upgradeXML = newOptionalGlobalParameter("upgradexml", "NO");

  // parameters of one entry
  public static final ConfigParameter targetCdb = newOptionalLocalParameter("target_cdb", "N/A");
  public static final ConfigParameter pdbs = newOptionalLocalParameter("pdbs", "N/A");
  public static final ConfigParameter exclusion_list = newOptionalLocalParameter("exclusion_list", "N/A");
  /**
   * When this entry value is not set, TargetCDBValidator reads "N/A" for it and passes that as the
   * TNS admin directory of the target CDB's environment.
   */
  public static final ConfigParameter targetTnsAdminDir = newOptionalLocalParameter("target_tns_admin_dir", "N/A");
  /**
   * Read the same way as the TNS directory above and passed to the target CDB's environment as its
   * LDAP admin directory.
   */
  public static final ConfigParameter targetLdapAdminDir = newOptionalLocalParameter("target_ldap_admin_dir", "N/A");
  /**
   * One of only two entry parameters here whose default is neither "N/A" nor "NO";
   * manage_network_files is the other.
   */
  public static final ConfigParameter upgradeNode = newOptionalLocalParameter("upgrade_node", "localhost");
  /**
   * TuneSettingsParser treats this "N/A" default, like an empty value, as no settings, so an entry
   * without tune_setting gets an empty map.
   */
  public static final ConfigParameter tune_setting = newOptionalLocalParameter("tune_setting", "N/A");
  public static final ConfigParameter catctlOptions = newOptionalLocalParameter("catctl_options", "N/A");
  public static final ConfigParameter ignoreErrors = newOptionalLocalParameter("ignore_errors", "N/A");
  public static final ConfigParameter removeRac = newOptionalLocalParameter("remove_rac_config", "NO");
  public static final ConfigParameter enableLocalUndo = newOptionalLocalParameter("enable_local_undo", "NO");
  public static final ConfigParameter replay = newOptionalLocalParameter("replay", "NO");
  public static final ConfigParameter patchInUpgradeMode = newOptionalLocalParameter("patch_in_upgrade_mode", "NO");
  public static final ConfigParameter raiseCompatible = newOptionalLocalParameter("raise_compatible", "NO");
  public static final ConfigParameter deferStandbyLogShipping = newOptionalLocalParameter("defer_standby_log_shipping", "NO");
  public static final ConfigParameter stopRedoApply = newOptionalLocalParameter("stop_redo_apply", "NO");
  public static final ConfigParameter manageStandbysClause = newOptionalLocalParameter("manage_standbys_clause", "N/A");
  public static final ConfigParameter targetIsRemote = newOptionalLocalParameter("target_is_remote", "NO");
  public static final ConfigParameter exportRmanBackup = newOptionalLocalParameter("export_rman_backup_for_noncdb_to_pdb", "NO");
  public static final ConfigParameter dbLink4TargetCDBROOT = newOptionalLocalParameter("target_cdb_root_dblink", "N/A");
  public static final ConfigParameter createOracleHome = newOptionalLocalParameter("create_oracle_home", "NO");
  public static final ConfigParameter folder = newOptionalLocalParameter("folder", "N/A");
  public static final ConfigParameter targetEdition = newOptionalLocalParameter("target_edition", "N/A");
  public static final ConfigParameter runDictionaryHealth = newOptionalLocalParameter("run_dictionary_health", "N/A");
  public static final ConfigParameter dropWindowsSourceService = newOptionalLocalParameter("drop_win_src_service", "NO");
  public static final ConfigParameter skipTdeKeyImport = newOptionalLocalParameter("skip_tde_key_import", "NO");
  /**
   * Defaults to "FULL" rather than "NO", so an entry that leaves it out still gets a value.
   */
  public static final ConfigParameter manageNetworkFiles = newOptionalLocalParameter("manage_network_files", "FULL");

  // parameters of one entry that can also be given per container (<prefix>.<name>.<pdb>)
  public static final ConfigParameter targetPdbName = newOptionalNestedParameter("target_pdb_name", "N/A");
  public static final ConfigParameter targetPdbCopyOption = newOptionalNestedParameter("target_pdb_copy_option", "N/A");
  public static final ConfigParameter sourceDbLink = newOptionalNestedParameter("source_dblink", "N/A");
  /**
   * Its default is the number zero written as a string, because every default passed to these
   * factories is a string.
   */
  public static final ConfigParameter parallelPdbCreationClause = newOptionalNestedParameter("parallel_pdb_creation_clause", "0");

  // parameters of one entry whose global value applies to the entries that don't give one
  public static final ConfigParameter targetBase = newRequiredOverridableParameter("target_base", true);
  /**
   * An entry that leaves this out takes the global value; "N/A" remains when neither level sets
   * it.
   */
  public static final ConfigParameter targetVersion = newOptionalOverridableParameter("target_version", "N/A");
  public static final ConfigParameter dropGRPAfterUpgrade = newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");
  public static final ConfigParameter removeUnderscoreParameters = newOptionalOverridableParameter("remove_underscore_parameters", "NO");

  // parameters read on both levels, each level apart
  public static final ConfigParameter addAfterUpg = newOptionalNonInheritedParameter("add_after_upgrade_pfile");
  /**
   * These four factories receive only a name and no default, and each level's value is read
   * separately, so an entry never inherits the global pfile lists.
   */
  public static final ConfigParameter addDuringUpg = newOptionalNonInheritedParameter("add_during_upgrade_pfile");
  public static final ConfigParameter delAfterUpg = newOptionalNonInheritedParameter("del_after_upgrade_pfile");
  public static final ConfigParameter delDuringUpg = newOptionalNonInheritedParameter("del_during_upgrade_pfile");
}
