/*
 * Turns a configured user action into a runnable Executable and runs it. It covers four moments of
 * a single config and the global before and after actions held in shared settings. Each public run
 * method does nothing when its action is undefined; otherwise it builds the Executable and calls
 * execute, letting any CommonException propagate. newExecutable resolves per-config actions: it
 * picks the UserAction for the moment, then the class for the action type, then that class's
 * factory for the moment. Global actions go through newGlobalExecutable and, on success, are
 * flagged as done and saved through JobManagerUtils.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.ACT101;
import oracle.commons.utils.errors.ACT102;
import oracle.commons.utils.errors.ACT103;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;

/**
 *
 * This class is the single place where the execution of pre/post actions happen.
 *
 * It picks the <b>Executable</b> matching the action type and the <b>Moment</b> and runs it.
 *
 */
public final class ActionsExecutor
{

    /**
     * Shared message catalog, used here only for the global start log lines.
     */
    private static final Language lang = Language.getInstance();

    private ActionsExecutor()
    {

    }

    /**
     * The per-config runners share one shape. The undefined check comes first, so for an absent
     * action no Executable is built and no type lookup happens.
     */
    public static void runBeforeAction(final CommonConfig config, final UpgLogger logger)
            throws CommonException
    {
        if (config.getBeforeAction().isUndefined())
        {
            return;
        }
        final Executable executable = newExecutable(config, logger, Moment.BEFORE);
        executable.execute();
    }

    public static void runAfterAction(final CommonConfig config, final UpgLogger logger)
            throws CommonException
    {
        if (config.getAfterAction().isUndefined())
        {
            return;
        }
        final Executable executable = newExecutable(config, logger, Moment.AFTER);
        // ActionUtils.execute reaches the after action through this path.
        executable.execute();
    }

    public static void runRevertBeforeAction(final CommonConfig config, final UpgLogger logger)
            throws CommonException
    {
        if (config.getRevertBeforeAction().isUndefined())
        {
            return;
        }
        final Executable executable = newExecutable(config, logger, Moment.REVERT_BEFORE);
        executable.execute();
    }

    public static void runRevertAfterAction(final CommonConfig config, final UpgLogger logger)
            throws CommonException
    {
        if (config.getRevertAfterAction().isUndefined())
        {
            return;
        }
        final Executable executable = newExecutable(config, logger, Moment.REVERT_AFTER);
        executable.execute();
    }

    /**
     * Resolves in two steps. Example: moment REVERT_AFTER with a SHELL action reads
     * config.getRevertAfterAction() in the first switch, then returns
     * SHELLAction.revertAfterAction(config, logger) from the second.
     */
    private static Executable newExecutable(final CommonConfig config, final UpgLogger logger, final Moment moment)
            throws CommonException
    {
        final UserAction action;
        switch(moment)
        {
            case BEFORE:
                action = config.getBeforeAction();
                break;
            case AFTER:
                action = config.getAfterAction();
                break;
            case REVERT_AFTER:
                action = config.getRevertAfterAction();
                break;
            default:
                // REVERT_BEFORE is matched inside the default branch rather than as its own case.
                // The other three values have cases, so no declared Moment reaches the ACT103
                // throw.
                if(moment == Moment.REVERT_BEFORE)
                {
                    action = config.getRevertBeforeAction();
                    break;
                }
                throw new ACT103(moment.name());
        }
        // The type switch uses the action read above, so the config getter and the chosen factory
        // refer to the same moment. Each inner switch repeats the moment dispatch, with the same
        // REVERT_BEFORE-in-default layout.
        switch (action.getActionType()) {
            case CMD:
                switch (moment) {
                    case BEFORE:
                        return CMDAction.beforeAction(config, logger);
                    case AFTER:
                        return CMDAction.afterAction(config, logger);
                    case REVERT_AFTER:
                        return CMDAction.revertAfterAction(config, logger);
                    default:
                        if(moment == Moment.REVERT_BEFORE)
                        {
                            return CMDAction.revertBeforeAction(config, logger);
                        }
                        throw new ACT103(moment.name());
                }
            // SQL is accepted here for per-config actions. The global path has no SQL case and
            // rejects it.
            case SQL:
                switch (moment) {
                    case BEFORE:
                        return SQLAction.beforeAction(config, logger);
                    case AFTER:
                        return SQLAction.afterAction(config, logger);
                    case REVERT_AFTER:
                        return SQLAction.revertAfterAction(config, logger);
                    default:
                        if(moment == Moment.REVERT_BEFORE)
                        {
                            return SQLAction.revertBeforeAction(config, logger);
                        }
                        throw new ACT103(moment.name());
                }
            case BATCH:
                switch (moment) {
                    case BEFORE:
                        return BATCHAction.beforeAction(config, logger);
                    case AFTER:
                        return BATCHAction.afterAction(config, logger);
                    case REVERT_AFTER:
                        return BATCHAction.revertAfterAction(config, logger);
                    default:
                        if(moment == Moment.REVERT_BEFORE)
                        {
                            return BATCHAction.revertBeforeAction(config, logger);
                        }
                        throw new ACT103(moment.name());
                }
            case SHELL:
                switch (moment) {
                    case BEFORE:
                        return SHELLAction.beforeAction(config, logger);
                    case AFTER:
                        return SHELLAction.afterAction(config, logger);
                    case REVERT_AFTER:
                        return SHELLAction.revertAfterAction(config, logger);
                    default:
                        if(moment == Moment.REVERT_BEFORE)
                        {
                            return SHELLAction.revertBeforeAction(config, logger);
                        }
                        throw new ACT103(moment.name());
                }
            case POWERSHELL:
                switch (moment) {
                    case BEFORE:
                        return POWERSHELLAction.beforeAction(config, logger);
                    case AFTER:
                        return POWERSHELLAction.afterAction(config, logger);
                    case REVERT_AFTER:
                        return POWERSHELLAction.revertAfterAction(config, logger);
                    default:
                        if(moment == Moment.REVERT_BEFORE)
                        {
                            return POWERSHELLAction.revertBeforeAction(config, logger);
                        }
                        throw new ACT103(moment.name());
                }
            // Any other action type fails with ACT102, which carries the script text, before
            // anything runs.
            default:
                throw new ACT102(action.getScript());
        }
    }

    /**
     * Only BEFORE selects the before action; any other moment, which is AFTER in both callers,
     * reads the after action. Global actions have no revert variants.
     */
    private static Executable newGlobalExecutable(final CommonSettings<?, ?, ?> settings, final UpgLogger logger,
            final Moment moment) throws CommonException
    {
        final UserAction action;
        if (moment == Moment.BEFORE)
        {
            action = settings.getBeforeAction();
        }
        else
        {
            action = settings.getAfterAction();
        }

        switch (action.getActionType()) {
            case CMD:
                if (moment == Moment.BEFORE) {
                    return CMDAction.globalBeforeAction(settings, logger);
                }
                return CMDAction.globalAfterAction(settings, logger);
            case BATCH:
                if (moment == Moment.BEFORE) {
                    return BATCHAction.globalBeforeAction(settings, logger);
                }
                return BATCHAction.globalAfterAction(settings, logger);
            case SHELL:
                if (moment == Moment.BEFORE) {
                    return SHELLAction.globalBeforeAction(settings, logger);
                }
                return SHELLAction.globalAfterAction(settings, logger);
            case POWERSHELL:
                if (moment == Moment.BEFORE) {
                    return POWERSHELLAction.globalBeforeAction(settings, logger);
                }
                return POWERSHELLAction.globalAfterAction(settings, logger);
            default:
                // ACT101 covers SQL and any other unlisted type and carries the script text.
                throw new ACT101(action.getScript());
        }
    }

    public static void runGlobalBeforeAction(final CommonSettings<?, ?, ?> config, final UpgLogger logger)
            throws CommonException
    {
        // The start message is logged before the undefined check, so it appears even when no
        // global before action is configured.
        logger.info(lang.entxt("C_1", BootSettings.utilityName.get()));
        if (config.getBeforeAction().isUndefined())
        {
            return;
        }
        final Executable executable = newGlobalExecutable(config, logger, Moment.BEFORE);
        executable.execute();
        // The executed flag is set and the settings saved only after execute returns. If the
        // script throws, neither happens, so the settings do not record a run.
        config.setGlobalBeforeActionExecuted(true);
        JobManagerUtils.saveSettings();
    }

    public static void runGlobalAfterAction(final CommonSettings<?, ?, ?> config, final UpgLogger logger)
            throws CommonException
    {
        // Same order as the before path: log, skip if undefined, run, then record and persist.
        logger.info(lang.entxt("C_2", BootSettings.utilityName.get()));
        if (config.getAfterAction().isUndefined())
        {
            return;
        }
        final Executable executable = newGlobalExecutable(config, logger, Moment.AFTER);
        executable.execute();
        config.setGlobalAfterActionExecuted(true);
        JobManagerUtils.saveSettings();
    }
}
