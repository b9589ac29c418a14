package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Helpers of the status reports of the upgrade utility.
 */
public final class StatusUtils {

    private StatusUtils() {
    }

    /**
     * Gives the context key under which a stage keeps the progress of its work on a container.
     *
     * @param stage a stage
     * @return the context key, empty for a stage that keeps no progress
     */
    public static Optional<ContextValues> stageToContextValue(Stage stage) {
        switch (stage) {
            case GRP:
                return Optional.of(ContextValues.progress_grp);
            case CLONEPDB:
                return Optional.of(ContextValues.progress_clonedb);
            case PREUPGRADE:
                return Optional.of(ContextValues.progress_preupgrade);
            case PRECHECKS:
                return Optional.of(ContextValues.progress_prechecks);
            case PREFIXUPS:
                return Optional.of(ContextValues.progress_prefixups);
            case DBUPGRADE:
                return Optional.of(ContextValues.progress_dbupgrade);
            case PDBSUPG:
                return Optional.of(ContextValues.progress_pdbsupg);
            case POSTCHECKS:
                return Optional.of(ContextValues.progress_postchecks);
            case POSTFIXUPS:
                return Optional.of(ContextValues.progress_postfixups);
            case SYSUPDATES:
                return Optional.of(ContextValues.progress_sysupdates);
            default:
                return Optional.empty();
        }
    }
}
