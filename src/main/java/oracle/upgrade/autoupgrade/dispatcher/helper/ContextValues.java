package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.EnumMapper;

/**
 * Keys of values kept in the common context.
 */
public enum ContextValues implements EnumMapper<ContextMapper.CommonContext> {
    rac,
    noncdb_temp_file,
    target_cdb_file_dest,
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

    // Phase groups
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
    all_hosts_meta_info,

    // All PDBs list (DBUPGRADE_PDB_LIST or CONTAINER_DATABASE)
    // Get data from map DFT_CONTAINERS
    dupg_pdb_list,
    // containers for which upgrade succeed (valid only in restart mode)
    dupg_pdbs_succeeded,
    // Handles COMPATIBLE parameter; depends on logic, tracked by target parameters, etc
    COMPATIBLE_PARAMETER_TASK,
    steady_data, // PDBUPG_STEADY_DATA
    fix_ups_list,
    // Used in concurrent mode for PDB upgrades
    pdbupg_state,
    // stage of the cdb/pdb in th container db
    container_stage,
    // status of the cdb/pdb in th container db
    container_status,
    // store internal values of finished pdbs
    concurrent_stats,
    // raw information regarding TDE parameters
    tde_details_source,
    // Capture start timestamp of Upg
    upg_start_millis,
    upg_start_date,
    // Saved state of upgraded pdb
    pdb_save_state,
    // Used for requesting an AutoUpgrade stop
    stopAutoUpgrade,
    // SCN
    dg_scn,
    // Statistics
    stat_control,
    stat_max_no_of_phases,
    stat_snapshot_sequence,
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
