package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;

/**
 * Reports the progress of the work of a stage on one container, as kept by the job under the
 * stage's context key.
 *
 * @param <CONTEXT> context keys of the job
 * @param <JOB> the job
 */
public class GenericReport<CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<?, CONTEXT, JOB>> implements IReport {
    protected final Language lang = Language.getInstance();
    protected final String conName;
    protected final JOB job;
    protected final CONTEXT contextValue;
    protected final UpgLogger logger;

    public GenericReport(String conName, JOB job, CONTEXT contextValue, UpgLogger logger) {
        this.conName = conName;
        this.job = job;
        this.contextValue = contextValue;
        this.logger = logger;
    }

    /**
     * @return the progress the job keeps for the container, if any
     */
    protected Optional<Quantifiable> getState() {
        return job.getFromDB(conName, contextValue);
    }

    /**
     * Adds what a kind of stage tells beyond its progress.
     *
     * @param state the progress of the container
     * @param sb    the report
     */
    protected void appendDetails(Quantifiable state, StringBuilder sb) {
        // the generic report shows the progress only
    }

    @Override
    public String report() {
        final Optional<Quantifiable> state = getState();
        if (!state.isPresent()) {
            return Constants.NEW_LINE + lang.txt("CSJC_M4", contextValue.name(), conName);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(Constants.NEW_LINE).append(lang.txt("CSJC_M5", contextValue.name()))
                .append(Constants.NEW_LINE)
                .append(StatusUtils.formatTable(StatusUtils.createBar(state.get().getProgress()), logger));
        appendDetails(state.get(), sb);
        return sb.toString();
    }
}
