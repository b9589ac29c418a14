package oracle.patch.pojo;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.EnumMapper;

/**
 * Enum of context names used at runtime. Begin name with the component
 * using the value. Enum name should be all lower case.
 */
public enum PatchContext implements EnumMapper<ContextMapper.CommonContext> {

    /**
     * Stores the List&lt;Patchabble&gt; instances of patches to apply
     */
    patches_to_apply,

    /**
     * Stores the {@link RuGoldImage} instance of the gold image
     */
    source_gold_image,

    /**
     * Stores a boolean value to indicate if we
     * require execution of root script
     */
    need_root_script_execution,

    /**
     * Stores a boolean value to indicate whether we need
     * to run orainstRoot.sh
     */
    need_inventory_root_script_execution,

    /**
     * Stores a map of PATCH105 errors which should be ignored
     * Key is the patch containing the conflicting metedata
     * Value is a regex to match against the conflict errors to ignore
     */
    ignored_conflicting_patches,

    /**
     * Stores the list of tasks that have been run
     */
    before_actions_run,

    /**
     * Stores the list of post run tasks
     */
    after_actions_run,

    /**
     * Stores the stage of the patch dispatcher
     */
    dispatcher_stage,

    /**
     * Stores the name of the patch Job if it was
     * restored from a lsq file
     */
    job_was_restored,

    /**
     * Stores all the host meta information containing which patches are applied
     * and any necessary steady information for prefixups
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
     */
    container_stage,

    /**
     * Stores a list of pdbs that a DUGP patch has been deployed to
     */
    dupg_pdbs_succeeded,

    /**
     * Stores the list of fixups to apply
     */
    fix_ups_list,

    /**
     * Stores a map of string values of steady tasks
     */
    steady_data,

    /**
     * Stores a list of those task which have been successfully sucessfully applied
     */
    successful_fixups,

    /**
     * Store the TDE {@link MasterKeyDetails}
     * for the tool
     */
    tde_details_source,

    /**
     * Store a wait signal object for
     * notifying heartbeat task if Dispatcher
     * is ready to receive updates
     */
    wait_signal,

    /**
     * Stores a list TaskEntryMinimal for a Container
     * task to indicate if tasks have been successfully
     * filtered for group faciliating rac rolling deployment
     */
    rac_rolling_ready,

    /**
     * Store a List of message tags produced from the
     * running of PlSQL statements, prior to start of
     * database patchjing workflow.
     */
    beforePlSqlValue
}
