/*
 * Prints the log folders known to the session as one block: first the main log folder, then one
 * line per configured database entry with its log dir. For an entry that has a job with the same
 * SID and host metadata cached under the given context key, it adds one line per host and instance
 * with that host's log dir. The whole text goes to the console in a single write at the end.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;

/**
 * the command 'logs' will show all the available log dirs referenced for the executions
 *
 * @param <CONFIG> implements CommonConfig
 * @param <CONTEXT> implements Enum<CONTEXT>
 * @param <JOB> implements CommonJob
 */
public final class Logs<CONFIG extends CommonConfig, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<?, CONTEXT, JOB>>
        extends Cmd {

    private final CommonSettings<CONFIG, ?, JOB> settings;
    private final Map<Integer, JOB> jobsTable;
    /**
     * Key used to read a job's cached list of host metadata; a job that never stored a value under
     * it gets no per-host lines.
     */
    private final CONTEXT metaInfoContext;

    private final Language lang = Language.getInstance();

    public Logs(final CommonSettings<CONFIG, ?, JOB> settings,
                final Map<Integer, JOB> jobsTable,
                final CONTEXT metaInfoContext) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.metaInfoContext = metaInfoContext;
    }

    @Override
    public void execute() {
        // The path printed is the parent of the config files base, not the base itself; for
        // example, a base of /work/cfg prints /work.
        final File gloablLogs = new File(this.settings.getConfigFilesBase());

        final StringBuilder sb = new StringBuilder();

        sb.append(this.lang.txt("JOBMANAGER_MAIN_LOGS_FOLDERS", BootSettings.utilityName.get(), gloablLogs.getParentFile().getAbsolutePath()));
        sb.append(Constants.NEW_LINE);

        for (final CONFIG config : this.settings.getConfigEntries()) {
            sb.append(this.lang.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS", config.getSid(), config.getLogDir()));
            sb.append(Constants.NEW_LINE);

            // Jobs are matched to the config by SID. If several jobs share that SID, only the
            // first one the map's value stream yields is used.
            final Optional<JOB> opc = this.jobsTable.values().stream().filter(job -> job.getOracleSid().equals(config.getSid())).findFirst();

            // An entry without a job still gets its own log dir line above; only the per-host
            // lines are skipped.
            if (!opc.isPresent()) continue;

            final JOB job = opc.get();

            final Optional<List<HostMeta>> opcMeta = job.getFromCache(this.metaInfoContext);

            if (!opcMeta.isPresent()) continue;

            final List<HostMeta> metas = opcMeta.get();

            for (final HostMeta meta : metas) {
                // Per-host lines reuse the entry message with a host|instance key in place of the
                // SID; for example, host db01 and instance orcl1 give db01|orcl1.
                final String key = String.format("%s|%s", meta.getHostname(), meta.getInstanceName());
                sb.append(this.lang.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS", key, meta.getAuLogsDir()));
                sb.append(Constants.NEW_LINE);
            }
        }

        StdUtil.println(sb.toString());
    }
}
