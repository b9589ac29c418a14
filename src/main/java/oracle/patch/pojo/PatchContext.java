package oracle.patch.pojo;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.EnumMapper;

/**
 * Enum of context names used at runtime. Begin name with the component
 * using the value. Enum name should be all lower case.
 *
 * autoupgrade/patch specific context values
 */
public enum PatchContext implements EnumMapper<ContextMapper.CommonContext> {

    /**
     * Stores the List&lt;Patchabble&gt; instances of patches to apply
     *
     * Enumerates the List of Patches determined to be required to be applied to the target Database CDB/PDB
     * Used: Initialization, Patch Dispatcher, Apply Patches
     */
    patches_to_apply,

    /**
     * Stores the {@link RuGoldImage} instance of the gold image
     *
     * Gold image used as source for patching
     */
    source_gold_image,

    /**
     * Stores a boolean value to indicate if we
     * require execution of root script
     *
     * Indicates if root script execution is needed
     */
    need_root_script_execution,

    /**
     * Stores a boolean value to indicate whether we need
     * to run orainstRoot.sh
     *
     * Indicates if inventory root script execution is needed
     */
    need_inventory_root_script_execution,

    /**
     * Stores a map of PATCH105 errors which should be ignored
     * Key is the patch containing the conflicting metedata
     * Value is a regex to match against the conflict errors to ignore
     *
     * Set by OPatch LSJ parser. Tracks all the ignored conflicts
     */
    ignored_conflicting_patches,

    /**
     * Stores the list of tasks that have been run
     *
     * Indicates if before actions were completed or no, when database is not open
     */
    before_actions_run,

    /**
     * Stores the list of post run tasks
     *
     * Indicates if after actions were completed after database is open or no
     */
    after_actions_run,

    /**
     * Stores the stage of the patch dispatcher
     *
     * Tracks current active Dispatcher within Oracle Home
     */
    dispatcher_stage,

    /**
     * Stores the name of the patch Job if it was
     * restored from a lsq file
     *
     * Possible set if previous Session existed of which job was restored and continued
     */
    job_was_restored,

    /**
     * Stores all the host meta information containing which patches are applied
     * and any necessary steady information for prefixups
     *
     * Persisted Info relevant to all the target hosts being patched in current job
     */
    all_hosts_meta_info,

    /**
     * Stores a map of the tasks frequently involved in the dispatching of group actions
     */
    progress_grp,

    /**
     * Stores a map of the tasks run in the pre actions phase
     */
    progress_preactions,

    /**
     * Stores a map of the tasks run in the prechecks phase
     */
    progress_prechecks,

    /**
     * Stores a map of the tasks run in the pre fix up phase
     */
    progress_prefixups,

    /**
     * Stores a map of the tasks run in the post checks phase
     */
    progress_postchecks,

    /**
     * Stores a map of the tasks run in the post fixup phase
     */
    progress_postfixups,

    /**
     * Stores a map of the tasks that applies fixups to a DB container
     *
     * Under which stage container process run
     */
    container_stage,

    /**
     * Stores a list of pdbs that a DUGP patch has been deployed to
     */
    dupg_pdbs_succeeded,

    /**
     * Stores the list of fixups to apply
     *
     * List of successful prefixups upon which Opatch can be utilized
     */
    fix_ups_list,

    /**
     * Stores a map of string values of steady tasks
     *
     * All data coming from steady contact
     */
    steady_data,

    /**
     * Stores a list of those task which have been successfully sucessfully applied
     *
     * List of successful fix ups codes
     */
    successful_fixups,

    /**
     * Store the TDE {@link MasterKeyDetails}
     * for the tool
     *
     * TDE Transfer details
     */
    tde_details_source,

    /**
     * Store a wait signal object for
     * notifying heartbeat task if Dispatcher
     * is ready to receive updates
     *
     * Ready or not to continue on SIGUSR2 signal from cluster_manager
     * Possible values: NA / WAITING / PROCEED
     */
    wait_signal,

    /**
     * Stores a list TaskEntryMinimal for a Container
     * task to indicate if tasks have been successfully
     * filtered for group faciliating rac rolling deployment
     *
     * Signals if upgrade is part of RAC rolling or not
     */
    rac_rolling_ready,

    /**
     * Store a List of message tags produced from the
     * running of PlSQL statements, prior to start of
     * database patchjing workflow.
     */
    beforePlSqlValue
}
