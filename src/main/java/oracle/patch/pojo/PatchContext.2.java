package oracle.patch.pojo;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.EnumMapper;

/**
 * autoupgrade/patch specific context values
 */
public enum PatchContext implements EnumMapper<ContextMapper.CommonContext>
{
    /**
     * Enumerates the List of Patches determined to be required to be applied to the target Database CDB/PDB
     * Used: Initialization, Patch Dispatcher, Apply Patches
     *
     */
    patches_to_apply,

    /**
     * Gold image used as source for patching
     */
    source_gold_image,

    /**
     * Indicates if root script execution is needed
     */
    need_root_script_execution,

    /**
     * Indicates if inventory root script execution is needed
     */
    need_inventory_root_script_execution,

    /**
     * Set by OPatch LSJ parser. Tracks all the ignored conflicts
     */
    ignored_conflicting_patches,

    /**
     * Indicates if before actions were completed or no, when database is not open
     */
    before_actions_run,

    /**
     * Indicates if after actions were completed after database is open or no
     */
    after_actions_run,

    /**
     * Tracks current active Dispatcher within Oracle Home
     */
    dispatcher_stage,

    /**
     * Possible set if previous Session existed of which job was restored and continued
     */
    job_was_restored,

    /**
     * Persisted Info relevant to all the target hosts being patched in current job
     */
    all_hosts_meta_info,

    progress_grp,
    progress_preactions,
    progress_prechecks,
    progress_prefixups,
    progress_postchecks,
    progress_postfixups,

    /**
     * Under which stage container process run
     */
    container_stage,

    dupg_pdbs_succeeded,

    /**
     * List of successful prefixups upon which Opatch can be utilized
     */
    fix_ups_list,

    /**
     * All data coming from steady contact
     */
    steady_data,

    /**
     * List of successful fix ups codes
     */
    successful_fixups,

    /**
     * TDE Transfer details
     */
    tde_details_source,

    /**
     * Ready or not to continue on SIGUSR2 signal from cluster_manager
     * Possible values: NA / WAITING / PROCEED
     */
    wait_signal,

    /**
     * Signals if upgrade is part of RAC rolling or not
     */
    rac_rolling_ready,

    beforePlSqlValue
}
