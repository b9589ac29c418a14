package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.EnumMapper;

public enum ContextValues

        implements EnumMapper<ContextMapper.CommonContext>

{

    rac,                        // is target on Rac
    noncdb_temp_file,           // temp_file in source non-cdb
    target_cdb_file_dest,       // get uf file path on root target for creation of datafile for non-cdb-to-pdb
    job_was_restored,
    smart_root_execution,
    smart_pdbs_execution,
    skip_tde_key_import,
    successful_fixups,
    fast_deploy,
    dbupgrade_summary_data,
    dbupgrade_stage_started,
    dispatcher_stage,
    dispatcher_version,
    catctl_threads,
    catctl_monitor_threads,
    db_guid,

    prechecks_reexecution,
    postcheck_reexecution,

    // TYPE STAGE
    progress_grp,
    progress_clonedb,
    progress_preupgrade,
    progress_prechecks,
    progress_prefixups,
    progress_postchecks,
    progress_postfixups,
    progress_dbupgrade,
    progress_pdbsupg,
    progress_sysupdates,

    all_hosts_meta_info,        // store all host info in this case from config file

    dupg_pdb_list,              // list of upgraded PDBs from an aborted reg only
    dupg_pdbs_succeeded,        // list of successfully upgraded PDBs during a reg only

    // Preupgrade related
    COMPATIBLE_PARAMETER_TASK,
    steady_data,
    fix_ups_list,

    pdbupg_state,

    container_stage,        // get current state of pdb during an upgrade
    container_status,       // last status of pdb |UPG-A |ugp-B |
    concurrent_stats,

    tde_details_source,     // save tde_details from root source
    upg_start_millis,       // we need to track the upgrade start of dbupgrade stage
    upg_start_date,

    pdb_save_state,

    stopAutoUpgrade,         // handshake from web

    dg_scn,
    stat_control,            // Used for stat control of phases|id/name|
    stat_max_no_of_phases,   // Maximum number of phases including crs resource
    stat_snapshot_sequence,  // stats snapshot order
    snapshot_in_progress,
    stat_report,
    db_files,
    proactive_postcheck,
    proactive_postfixup,

    source_path_prefix,
    resume_phase,
    resume_ignore_errors,
    beforePlSqlValue,
    pdbCreationStatus,
    rac_rolling_ready,
    wait_signal

}
