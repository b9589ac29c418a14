/*
 * Declares shared configuration keys as constants, each built by a ConfigParameter factory whose
 * name fixes its scope and whether it is required: global, local, overridable or non-inherited.
 * Most factories take the key text and a default string such as YES, NOW or N/A. The required
 * overridable parameters and the non-inherited ones pass no default string. All fields are static
 * and final, so each key is created once when the class loads.
 */
package oracle.commons.config;

import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalGlobalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalNonInheritedParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalOverridableParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newRequiredLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newRequiredOverridableParameter;

import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;

public class CommonConfigParameters {

  /**
   * Protected, so code outside the package can only reach it through a subclass, which may add its
   * own parameters next to these.
   */
  protected CommonConfigParameters () { }

  /**
   * The four global parameters; the progress interval default is held as the text 30, not as a
   * number.
   */
  public static final ConfigParameter globalLogDir = newOptionalGlobalParameter("global_log_dir", "N/A");
  public static final ConfigParameter autoUpgLogDir = newOptionalGlobalParameter("autoupg_log_dir", "N/A");
  public static final ConfigParameter keystore = newOptionalGlobalParameter("keystore", "N/A");
  public static final ConfigParameter progressWritingInterval = newOptionalGlobalParameter("json_progress_writing_interval", "30");

  /**
   * sid and source_home are the only required local parameters here; both still pass N/A as a
   * default.
   */
  public static final ConfigParameter sid = newRequiredLocalParameter("sid", "N/A");
  public static final ConfigParameter sourceHome = newRequiredLocalParameter("source_home", "N/A");

  public static final ConfigParameter logsDirectory = newOptionalLocalParameter("log_dir", "N/A");
  public static final ConfigParameter startTime = newOptionalLocalParameter("start_time", "NOW");
  public static final ConfigParameter checkList = newOptionalLocalParameter("checklist", "N/A");
  public static final ConfigParameter sourceTnsAdminDir = newOptionalLocalParameter("source_tns_admin_dir", "N/A");
  public static final ConfigParameter sourceLdapAdminDir = newOptionalLocalParameter("source_ldap_admin_dir", "N/A");
  public static final ConfigParameter runUtlrp = newOptionalLocalParameter("run_utlrp", "YES");
  public static final ConfigParameter env = newOptionalLocalParameter("env", "N/A");
  public static final ConfigParameter revertBeforeAction = newOptionalLocalParameter("revert_before_action", "N/A");
  public static final ConfigParameter revertAfterAction = newOptionalLocalParameter("revert_after_action", "N/A");
  public static final ConfigParameter createListener = newOptionalLocalParameter("create_listener", "N/A");

  public static final ConfigParameter emcliPath = newOptionalLocalParameter("emcli_path", "N/A");
  public static final ConfigParameter emTargetName = newOptionalLocalParameter("em_target_name", "N/A");
  public static final ConfigParameter emBlackoutSuffix = newOptionalLocalParameter("em_blackout_suffix", "N/A");
  public static final ConfigParameter timezoneUpg = newOptionalLocalParameter("timezone_upg", "N/A");
  public static final ConfigParameter download = newOptionalLocalParameter("download", "YES");
  public static final ConfigParameter patch = newOptionalLocalParameter("patch", "RECOMMENDED");

  public static final ConfigParameter parallelStatsDegree = newOptionalLocalParameter("parallel_stats_degree", "N/A");

  /**
   * The default text comes from RacRollingOptions.DISABLED.name(), so renaming that constant
   * changes this default as well.
   */
  public static final ConfigParameter racRolling = newOptionalLocalParameter(
      "rac_rolling", RacRollingOptions.DISABLED.name());
  public static final ConfigParameter drainTimeOut = newOptionalLocalParameter("drain_timeout", "N/A");

  /**
   * The key text is longer than the field name; lookups by key must use the full string.
   */
  public static final ConfigParameter terminateBlockingSessions =
      newOptionalLocalParameter("datapatch_terminate_blocking_sessions", "YES");

  /**
   * The required overridable parameters take no default string; source_base passes a boolean whose
   * meaning is set by that factory overload.
   */
  public static final ConfigParameter targetHome = newRequiredOverridableParameter("target_home");

  public static final ConfigParameter sourceBase = newRequiredOverridableParameter("source_base", true);
  public static final ConfigParameter restoration = newOptionalOverridableParameter("restoration", "YES");
  public static final ConfigParameter dictionaryStatsBefore = newOptionalOverridableParameter("dictionary_stats_before", "YES");
  public static final ConfigParameter dictionaryStatsAfter = newOptionalOverridableParameter("dictionary_stats_after", "YES");
  public static final ConfigParameter fixedStatsBefore = newOptionalOverridableParameter("fixed_stats_before", "YES");
  public static final ConfigParameter rmanCatalogConnectString = newOptionalOverridableParameter("rman_catalog_connect_string", "N/A");
  public static final ConfigParameter winCredentialPath = newOptionalOverridableParameter("wincredential", "N/A");
  public static final ConfigParameter deleteWinCredentialFile = newOptionalOverridableParameter("delete_wincredential_file", "YES");

  /**
   * The non-inherited parameters take only their key, with no default.
   */
  public static final ConfigParameter beforeAction = newOptionalNonInheritedParameter("before_action");
  public static final ConfigParameter afterAction = newOptionalNonInheritedParameter("after_action");

}
