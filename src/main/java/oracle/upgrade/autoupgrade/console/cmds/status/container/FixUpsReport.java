package oracle.upgrade.autoupgrade.console.cmds.status.container;

import oracle.commons.pojo.CommonJob;
import oracle.commonx.logger.UpgLogger;

/**
 * Reports the fixups run on one container: the progress and how many fixups are queued, running,
 * done and failed.
 *
 * @param <CONTEXT> context keys of the job
 * @param <JOB> the job
 */
public class FixUpsReport<CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<?, CONTEXT, JOB>>
        extends ChecksReport<CONTEXT, JOB> {

    public FixUpsReport(String conName, JOB job, CONTEXT contextValue, UpgLogger logger) {
        super(conName, job, contextValue, logger);
    }

    @Override
    protected String countsKey() {
        return "CSJC_FIXUPS";
    }
}
