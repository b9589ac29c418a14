/*
 * Builds the patch product's catalogue of checks. The PatchChecksEngine given at construction is
 * passed to every check object, and each call to getChecks builds a new set of those objects that
 * keeps the order in which they were added. Shared checks from the upgrade commons packages are
 * created with the patch config, stage and context types plus PatchJob as type arguments, while
 * the ap_ checks take only the engine. Nothing is cached between calls, so building the list is
 * repeated work and each caller gets its own set. The order of the add calls is the order an
 * iterating caller sees.
 */
package oracle.patch.dbinspector;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.commons.pojo.ICheckList;
import oracle.patch.checks.PatchChecksEngine;
import oracle.patch.checks.ap_disk_space_for_patching;
import oracle.patch.checks.ap_opatch_prereq;
import oracle.patch.checks.ap_patches_information;
import oracle.patch.checks.ap_rac_rolling_patching_ready;
import oracle.patch.checks.ap_rac_ssh_check;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.checks.archive_mode_on;
import oracle.upgrade.commons.dbinspector.checks.component_info;
import oracle.upgrade.commons.dbinspector.checks.create_windows_service;
import oracle.upgrade.commons.dbinspector.checks.ctx_shadow_index;
import oracle.upgrade.commons.dbinspector.checks.datapatch_timeout_settings;
import oracle.upgrade.commons.dbinspector.checks.deploy_job_validations;
import oracle.upgrade.commons.dbinspector.checks.dictionary_health;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.disk_space_for_recovery_area;
import oracle.upgrade.commons.dbinspector.checks.dv_custom_realm_and_command_rule;
import oracle.upgrade.commons.dbinspector.checks.dv_enabled;
import oracle.upgrade.commons.dbinspector.checks.flash_recovery_area_setup;
import oracle.upgrade.commons.dbinspector.checks.gateway_sid_name_conflict;
import oracle.upgrade.commons.dbinspector.checks.inform_drop_grp;
import oracle.upgrade.commons.dbinspector.checks.invalid_objects_exist;
import oracle.upgrade.commons.dbinspector.checks.invalid_ora_obj_info;
import oracle.upgrade.commons.dbinspector.checks.jvm_mitigation_patch;
import oracle.upgrade.commons.dbinspector.checks.mandatory_upgrade_changes;
import oracle.upgrade.commons.dbinspector.checks.max_extents;
import oracle.upgrade.commons.dbinspector.checks.min_archive_dest_size;
import oracle.upgrade.commons.dbinspector.checks.min_recovery_area_size;
import oracle.upgrade.commons.dbinspector.checks.new_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.no_keystore_files;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.oracle_home_keystore;
import oracle.upgrade.commons.dbinspector.checks.os_authentication;
import oracle.upgrade.commons.dbinspector.checks.pending_dst_session;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.dbinspector.checks.post_jvm_mitigat_patch;
import oracle.upgrade.commons.dbinspector.checks.post_recompile;
import oracle.upgrade.commons.dbinspector.checks.post_recompile_in_cdb;
import oracle.upgrade.commons.dbinspector.checks.pre_fixed_objects;
import oracle.upgrade.commons.dbinspector.checks.prevent_empty_datapatch_directory_error;
import oracle.upgrade.commons.dbinspector.checks.rollback_segments;
import oracle.upgrade.commons.dbinspector.checks.sc_backup_jobs;
import oracle.upgrade.commons.dbinspector.checks.sc_central_inventory;
import oracle.upgrade.commons.dbinspector.checks.sc_datapump_running;
import oracle.upgrade.commons.dbinspector.checks.sc_gg_integrated_er;
import oracle.upgrade.commons.dbinspector.checks.sc_gg_logminer_triggers;
import oracle.upgrade.commons.dbinspector.checks.sc_guardium;
import oracle.upgrade.commons.dbinspector.checks.sc_imperva;
import oracle.upgrade.commons.dbinspector.checks.sc_locale;
import oracle.upgrade.commons.dbinspector.checks.sc_optim_upgrade_param;
import oracle.upgrade.commons.dbinspector.checks.sc_qi_checks;
import oracle.upgrade.commons.dbinspector.checks.sc_schedule_jobs;
import oracle.upgrade.commons.dbinspector.checks.sc_stats_gathering;
import oracle.upgrade.commons.dbinspector.checks.sc_sys_public_grants;
import oracle.upgrade.commons.dbinspector.checks.standard_edition;
import oracle.upgrade.commons.dbinspector.checks.tablespaces;
import oracle.upgrade.commons.dbinspector.checks.tablespaces_info;
import oracle.upgrade.commons.dbinspector.checks.target_gateway_installed;
import oracle.upgrade.commons.dbinspector.checks.tde_passwords_required;
import oracle.upgrade.commons.dbinspector.checks.tempts_alloffline;
import oracle.upgrade.commons.dbinspector.checks.tempts_notempfile;
import oracle.upgrade.commons.dbinspector.checks.ts_forupg_status;
import oracle.upgrade.commons.dbinspector.checks.update_sys_directories;
import oracle.upgrade.commons.dbinspector.checks.utlrp_run_serial;
import oracle.upgrade.commons.dbinspector.tools.Check;

/**
 * This class provides a list of all checks to be performed by the Patch product
 */
public class PatchCheckList implements ICheckList<PatchConfig, PatchStage, PatchContext> {

  /**
   * The one engine that every check built here receives. It is stored as given and passed on
   * unchanged, so all checks in one set, and across every set this instance builds, share the same
   * engine object.
   */
  private final PatchChecksEngine engine;

  /**
   * Only stores the engine. No check object is created until getChecks runs, so constructing this
   * list does no work beyond assigning the field.
   */
  public PatchCheckList(PatchChecksEngine engine) {
    this.engine = engine;
  }

  /**
   * Build a new set of checks
   * 
   * @return
   *         Set of checks
   */
  private Set<Check<PatchConfig, PatchStage, PatchContext, ?>> initChecksList() {
    // A LinkedHashSet keeps insertion order for iteration, which a plain HashSet would not.
    // Set.add returns false and keeps the earlier element when an equal element is already
    // present, so if two checks ever compared equal, the later one would be dropped and the first
    // would keep its position.
    final Set<Check<PatchConfig, PatchStage, PatchContext, ?>> checks = new LinkedHashSet<Check<PatchConfig, PatchStage, PatchContext, ?>>();
    // Shared checks from the upgrade commons packages. Each is bound to PatchConfig, PatchStage
    // and PatchContext, with PatchJob as the fourth type argument, which the set's wildcard fourth
    // parameter accepts.
    checks.add(new archive_mode_on<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new component_info<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new ctx_shadow_index<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new dictionary_health<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new dictionary_stats<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new dv_enabled<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new invalid_objects_exist<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new invalid_ora_obj_info<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new jvm_mitigation_patch<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new max_extents<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new min_archive_dest_size<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new min_recovery_area_size<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new new_time_zones_exist<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new old_time_zones_exist<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new oracle_home_keystore<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new pending_dst_session<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new post_dictionary<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new post_jvm_mitigat_patch<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new pre_fixed_objects<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new rollback_segments<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new tablespaces<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new tablespaces_info<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new tempts_alloffline<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new tempts_notempfile<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new ts_forupg_status<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    // This check closes the first block of shared checks. Everything added so far precedes the
    // checks below in iteration order.
    checks.add(new dv_custom_realm_and_command_rule<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));

    // Added on every platform. This method applies no operating system, stage or configuration
    // filter, so whether any check applies in a given run is not decided in this class.
    checks.add(new create_windows_service<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new datapatch_timeout_settings<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new deploy_job_validations<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new disk_space_for_recovery_area<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new flash_recovery_area_setup<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new gateway_sid_name_conflict<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new inform_drop_grp<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    // Added in the same generic form as its neighbours. Its position among the shared checks is
    // fixed only by the order of these calls.
    checks.add(new mandatory_upgrade_changes<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new no_keystore_files<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new os_authentication<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new post_recompile_in_cdb<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new post_recompile<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new standard_edition<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new target_gateway_installed<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new tde_passwords_required<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new utlrp_run_serial<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));

    // Patch-specific checks
    checks.add(new ap_opatch_prereq(this.engine));
    // The ap_ checks are built with no type arguments, so their own classes must already fit the
    // set's PatchConfig, PatchStage and PatchContext bounds for these add calls to compile. They
    // receive the same engine as every other check.
    checks.add(new ap_disk_space_for_patching(this.engine));
    checks.add(new ap_patches_information(this.engine));
    checks.add(new ap_rac_ssh_check(this.engine));
    // The last of the ap_ checks. ap_rac_ssh_check comes just before it, so an iterating caller
    // meets the two in that order.
    checks.add(new ap_rac_rolling_patching_ready(this.engine));

    // Sits between the ap_ block and the sc_ block, so a caller iterating the set reaches it after
    // every ap_ check and before any sc_ check.
    checks.add(new prevent_empty_datapatch_directory_error<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));

    // The sc_ checks use the same generic form as the shared checks above. Their relative order,
    // from sc_backup_jobs through sc_sys_public_grants, is the order in which they are iterated.
    checks.add(new sc_backup_jobs<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_central_inventory<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_datapump_running<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_gg_logminer_triggers<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_gg_integrated_er<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_guardium<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_imperva<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_locale<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_optim_upgrade_param<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_qi_checks<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_schedule_jobs<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    checks.add(new sc_stats_gathering<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    // The last sc_ check. Only update_sys_directories follows it.
    checks.add(new sc_sys_public_grants<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    // The final element added, and therefore the last one returned when the set is iterated.
    checks.add(new update_sys_directories<PatchConfig, PatchStage, PatchContext, PatchJob>(this.engine));
    // Returns the newly built set itself. It is a mutable LinkedHashSet owned by this caller
    // alone, so adding or removing checks in it does not change what a later call to getChecks
    // returns.
    return checks;
  }

  /**
   * Get a new set of checks
   *
   * @return Set of checks
   */
  @Override
  final public Set<Check<PatchConfig, PatchStage, PatchContext, ?>> getChecks() {
    // Calls initChecksList on every invocation, so each call builds every check object again from
    // scratch. The final modifier stops subclasses from overriding this method to return a
    // different catalogue.
    return initChecksList();
  }

}
