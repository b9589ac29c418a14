/*
 * Builds the extra text shown when the patching console exits. printAdditionalInfo joins two
 * blocks: root scripts that still have to be run by hand, then conflicting patches that were
 * ignored. Both blocks are read from per-job context or cache values and formatted by
 * buildResults. Root-script paths are gathered from all jobs, but ignored patches only from
 * finished ones. A block whose map ends up empty adds no text.
 */
package oracle.patch.console.cmds;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commonx.console.cmds.Exit;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;

public class PatchExit extends Exit<PatchConfig, PatchJob> {

    public PatchExit(List<ScheduledExecutorService> pools, List<Thread> threads, UpgLogger logger,
                     Map<Integer, TaskState> restoreQueue, Map<Integer, TaskState> abortQueue,
                     CommonSettings<PatchConfig, ?, PatchJob> settings, JobsReporter<?, ?, PatchJob> jobsReporter) {

        super(pools, threads, logger, restoreQueue, abortQueue, settings, jobsReporter);

    }

    @Override
    protected StringBuilder summaryDeferLogging() {
        // Adds nothing to the deferred-logging summary.
        return new StringBuilder();
    }

    @Override
    protected StringBuilder printAdditionalInfo() {
       StringBuilder jobInfo = new StringBuilder();
        // Root-script messages come first, so they appear before the ignored-patch list.
        jobInfo.append(needScriptExecution());

        jobInfo.append(ignoredConflictingPatches());
        return  jobInfo;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected StringBuilder ignoredConflictingPatches() {
        Map<String, String> ignorePatchesBySid = new HashMap<>();
        for (PatchJob job : jobsReporter.getFinishedJobs()) {
            // A job without the context value maps to an empty string and is skipped; when two
            // jobs share a SID, the later one overwrites the earlier.
            String ignoredPatches = ((Optional<String>) job.getJobContext(PatchContext.ignored_conflicting_patches)).orElse("");
            if (!ignoredPatches.isEmpty()) {
                ignorePatchesBySid.put(job.getOracleSid(), ignoredPatches);
            }
        }
        return  buildResults(ignorePatchesBySid, "CONFLICT_IGNORED_PATCHES");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected StringBuilder needScriptExecution() {
        // On Windows no root-script messages are built, so this whole block is empty.
        if (Constants.IS_WINDOWS) {
            return new StringBuilder();
        }

        Map<String, String> rootPathsBySidRootScript = new HashMap<>();
        Map<String, String> rootPathsBySidInventory = new HashMap<>();
        // Ties each context to the map that collects its paths, so one loop fills both maps; a job
        // that needs both scripts lands in both.
        Map<PatchContext, Map<String, String>> contextMaps = new EnumMap<>(PatchContext.class);
        contextMaps.put(PatchContext.need_root_script_execution, rootPathsBySidRootScript);
        contextMaps.put(PatchContext.need_inventory_root_script_execution, rootPathsBySidInventory);

        for (PatchJob job : jobsReporter.getAllJobs()) {
            // The config is looked up by the job's SID; addRootPath reads it for the RAC check and
            // for the target home.
            PatchConfig config = PatchSettings.getInstance().findConfigFromSID(job.getOracleSid());
            contextMaps.keySet().stream()
                    .filter(job::needsRootScriptExecution)
                    .forEach(context -> addRootPath(contextMaps.get(context), job, config, context));
        }

        return buildResults(rootPathsBySidRootScript, "RS_MESSAGE")
                .append(buildResults(rootPathsBySidInventory, "RS_MESSAGE_INVENTORY"));
    }

    @SuppressWarnings("unchecked")
    private void addRootPath(Map<String, String> rootPaths, PatchJob job, PatchConfig config, PatchContext context) {
        // Single instance: one entry per SID. RAC: the cached map holds one status per host, and
        // only hosts marked exactly "YES" get an entry keyed "<sid> in <host>". For example, sid
        // db1 with n1=YES and n2=NO yields only "db1 in n1".
        if (!config.isTargetDbRac()) {
            rootPaths.put(job.getOracleSid(), getPath(config, context));
        } else {
            Map<String, String> statusPerHost = (Map<String, String>) job.getFromCache(context).orElse(null);
            if (statusPerHost != null) {
                for (Map.Entry<String, String> entry : statusPerHost.entrySet()) {
                    if (entry.getValue().equals("YES")) {
                        rootPaths.put(job.getOracleSid() + " in " + entry.getKey(), getPath(config, context));
                    }
                }
            }
        }
    }

    private String getPath(PatchConfig config, PatchContext context) {
        // The inventory context uses the inventory root script; any other context uses the target
        // home plus /root.sh, so /u01/home gives /u01/home/root.sh.
        return context == PatchContext.need_inventory_root_script_execution ?
                PatchUtilities.getInventoryRootScript(config).toString() :  config.getTargetHome() + "/root.sh";
    }

    private StringBuilder buildResults(Map<String, String> valuesBySid, String key) {
        // An empty map returns an empty builder, so no heading is printed for a block with no
        // entries.
        if (valuesBySid.isEmpty()) {
            return new StringBuilder();
        }
        StringBuilder results = new StringBuilder();
        results.append(Constants.NEW_LINE);
        results.append(lang.txt(key)).append(Constants.NEW_LINE);

        // Writes one line per entry: the localized FOR text, the SID, an arrow and the value.
        // HashMap gives no fixed line order.
        valuesBySid.forEach((sid, value) -> results.append(lang.txt("FOR")).append(" ").append(sid)
                .append(" -> ").append(value).append(Constants.NEW_LINE));

        return results;
    }
}
