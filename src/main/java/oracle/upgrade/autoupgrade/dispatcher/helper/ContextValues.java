package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.EnumMapper;

/**
 * Keys of values kept in the common context.
 */
public enum ContextValues implements EnumMapper<ContextMapper.CommonContext> {
    rac,                        // is target on Rac
    noncdb_temp_file,           // temp_file in source non-cdb
    target_cdb_file_dest,       // get uf file path on root target for creation of datafile for non-cdb-to-pdb
    job_was_restored,
    smart_root_execution,
    smart_pdbs_execution,
    skip_tde_key_import,
    // All Fix Up's that complete successfully
    successful_fixups,
    fast_deploy,
    dbupgrade_summary_data,
    dbupgrade_stage_started,
    dispatcher_stage,
    dispatcher_version,
    catctl_threads,
    catctl_monitor_threads,
    db_guid,

    // Skip pre-checks and re-executed in re-start mode
    prechecks_reexecution,
    postcheck_reexecution,

    // Phase groups (TYPE STAGE)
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
    // Concatenation of hostname, oracle_sid and mt_id
    all_hosts_meta_info,        // store all host info in this case from config file

    // All PDBs list (DBUPGRADE_PDB_LIST or CONTAINER_DATABASE)
    // Get data from map DFT_CONTAINERS
    dupg_pdb_list,              // list of upgraded PDBs from an aborted reg only
    // containers for which upgrade succeed (valid only in restart mode)
    dupg_pdbs_succeeded,        // list of successfully upgraded PDBs during a reg only
    // Preupgrade related
    // Handles COMPATIBLE parameter; depends on logic, tracked by target parameters, etc
    COMPATIBLE_PARAMETER_TASK,
    steady_data, // PDBUPG_STEADY_DATA
    fix_ups_list,
    // Used in concurrent mode for PDB upgrades
    pdbupg_state,
    // stage of the cdb/pdb in th container db
    container_stage,        // get current state of pdb during an upgrade
    // status of the cdb/pdb in th container db
    container_status,       // last status of pdb |UPG-A |ugp-B |
    // store internal values of finished pdbs
    concurrent_stats,
    // raw information regarding TDE parameters
    tde_details_source,     // save tde_details from root source
    // Capture start timestamp of Upg
    upg_start_millis,       // we need to track the upgrade start of dbupgrade stage
    upg_start_date,
    // Saved state of upgraded pdb
    pdb_save_state,
    // Used for requesting an AutoUpgrade stop
    stopAutoUpgrade,         // handshake from web
    // SCN
    dg_scn,
    // Statistics
    stat_control,            // Used for stat control of phases|id/name|
    stat_max_no_of_phases,   // Maximum number of phases including crs resource
    stat_snapshot_sequence,  // stats snapshot order
    snapshot_in_progress,
    stat_report,
    // missing data files in Clone in Upgrade mode
    db_files,
    proactive_postcheck,
    proactive_postfixup,
    source_path_prefix,
    // allow skip of phases on redo
    resume_phase,
    // ignore job errors on resume
    resume_ignore_errors,
    beforePlSqlValue,
    pdbCreationStatus,
    rac_rolling_ready,
    wait_signal
}
