package oracle.upgrade.autoupgrade.console.cmds.status.container;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;

/**
 * Reports the checks run on one container: the progress and how many checks are queued, running,
 * done and failed.
 *
 * @param <CONTEXT> context keys of the job
 * @param <JOB> the job
 */
public class ChecksReport<CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<?, CONTEXT, JOB>>
        extends GenericReport<CONTEXT, JOB> {

    public ChecksReport(String conName, JOB job, CONTEXT contextValue, UpgLogger logger) {
        super(conName, job, contextValue, logger);
    }

    /**
     * @return the message key of the task counts
     */
    protected String countsKey() {
        return "CSJC_CHECKS";
    }

    @Override
    protected void appendDetails(Quantifiable state, StringBuilder sb) {
        if (!(state instanceof ComposedState)) {
            return;
        }
        final ComposedState tasks = (ComposedState) state;
        sb.append(lang.txt(countsKey(), tasks.count(ComposedState.TaskState.QUEUED),
                tasks.count(ComposedState.TaskState.RUNNING), tasks.count(ComposedState.TaskState.DONE),
                tasks.count(ComposedState.TaskState.ERROR))).append(Constants.NEW_LINE);
    }
}
