/*
 * Builds a text table with one row per container of a job: the container name, the stage stored
 * for it, and a progress bar for that stage. dbiUtils gives the container names and maps each
 * stage to the context key that holds its Quantifiable progress. The stage and the progress are
 * both read from the job through getFromDB. The table comes after a heading line with the SID and
 * is laid out by TableBuilder and StatusUtils.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.autoupgrade.utils.ux.Threecord;

/**
 * Reports, for each container of a job, the stage it is in and the progress of that stage.
 *
 * @param <CONFIG> configuration of the job
 * @param <STAGE> stages of the job
 * @param <CONTEXT> context keys of the job
 * @param <JOB> the job
 */
public class StageProgressReport<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> implements IReport {
    private final Language lang = Language.getInstance();
    private final CONFIG config;
    private final JOB job;
    private final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils;
    private final UpgLogger logger;

    public StageProgressReport(CONFIG config, JOB job, IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils, UpgLogger logger) {
        this.config = config;
        this.job = job;
        this.dbiUtils = dbiUtils;
        this.logger = logger;
    }

    @Override
    public String report() {
        // Context key under which each container's current stage is stored. It is resolved through
        // ContextMapper so the report works for any CONTEXT enum.
        final CONTEXT stageContext = ContextMapper.getCommonContext(ContextMapper.CommonContext.container_stage);
        final List<Threecord<String, String, String>> rows = new ArrayList<>();
        for (final String conName : dbiUtils.configToConNames()) {
            final Optional<STAGE> stage = job.getFromDB(conName, stageContext);
            // A container with no stored stage gets no row at all.
            if (!stage.isPresent()) {
                continue;
            }
            // A stage with no mapped progress context, or with no stored progress, shows "N/A" in
            // place of a bar.
            final Optional<CONTEXT> progressContext = dbiUtils.stageToContextValue(stage.get());
            final Optional<Quantifiable> state = progressContext.isPresent()
                    ? job.getFromDB(conName, progressContext.get()) : Optional.empty();
            final String progress = state.map(q -> StatusUtils.createBar(q.getProgress())).orElse("N/A");
            rows.add(Threecord.newInstance(conName, stage.get().name(), progress));
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M4", config.getSid())).append(Constants.NEW_LINE);
        // When no container has a stored stage, the job's overall stage is printed in a single
        // message and no table is built.
        if (rows.isEmpty()) {
            sb.append(lang.txt("CSJS_M7", job.getStage())).append(Constants.NEW_LINE);
            return sb.toString();
        }
        // The column order follows the Threecord fields: col0 is the container, col1 the stage
        // name and col2 the progress text.
        final TableBuilder<Threecord<String, String, String>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("TB_CONTAINER"), Threecord::col0);
        tableBuilder.addColumn(lang.txt("TB_STAGE"), Threecord::col1);
        tableBuilder.addColumn(lang.txt("TB_PROGRESS"), Threecord::col2);
        sb.append(StatusUtils.formatTable(tableBuilder.createString(rows), logger));
        return sb.toString();
    }
}
