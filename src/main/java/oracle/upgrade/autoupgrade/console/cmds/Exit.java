/*
 * Upgrade-specific exit command layered on the shared Exit. execute looks for a stop stage cached
 * on any job. If that stage is RESULT it prints the reuse-data-files summary; otherwise it prints
 * the parent's summary. It then removes the global Windows credential on Windows and calls
 * coreExit. summaryDeferLogging builds the closing notes from files in each finished job's temp
 * directory, keyed by SID: a defer-logging list, a Data Guard broker disable list, and the PDBs
 * reported with standby none. Each file-based section gets a single header across all jobs.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.Directory;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ReuseDataFileStage;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class Exit extends oracle.commonx.console.cmds.Exit<UpgradeConfig, UpgradeJob> {

    public Exit(List<ScheduledExecutorService> pools, List<Thread> threads, UpgLogger logger,
            Map<Integer, TaskState> restoreQueue, Map<Integer, TaskState> abortQueue, CommonSettings<UpgradeConfig, ?, UpgradeJob> settings,
            JobsReporter<?, ?, UpgradeJob> jobsReporter) {
        super(pools, threads, logger, restoreQueue, abortQueue, settings, jobsReporter);
    }

    @Override
    public void execute() {
        // The first job that has a cached stop stage decides; later jobs are not checked. When no
        // job has one, this stays null and the general summary is printed.
        ReuseDataFileStage reuseDataFileStage = null;
        for (UpgradeJob job : this.jobsReporter.getAllJobs()) {
            Optional<Object> objectOptional = job.getFromCache(ContextValues.stopAutoUpgrade);
            if (objectOptional.isPresent()) {
                // The cached value is cast to ReuseDataFileStage, so a value of another type would
                // throw ClassCastException here.
                reuseDataFileStage = (ReuseDataFileStage) objectOptional.get();
                break;
            }
        }
        if (reuseDataFileStage == ReuseDataFileStage.RESULT) {
            summaryReuseDataFiles();
        } else {
            summaryInfoSection();
        }
        // Credential removal on Windows happens before coreExit.
        if (Constants.IS_WINDOWS) {
            super.deleteGlobalWindowsCredential();
        }
        coreExit();
    }

    void summaryReuseDataFiles() {
        StringBuilder finalSummary = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        for (UpgradeJob job : this.jobsReporter.getAllJobs()) {
            // Each entry is "Job", the id, the lowercased FOR text and the SID. Entries for
            // successive jobs are separated by a comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("Job").append(" ").append(job.getJobId()).append(" ").append(lang.txt("FOR").toLowerCase())
                    .append(" ").append(job.getOracleSid());
        }
        // The whole job list is passed as the argument of the FINAL_SUMMARY_INFO_DEPLOY_REUSE
        // text.
        finalSummary.append(lang.txt("FINAL_SUMMARY_INFO_DEPLOY_REUSE", sb));
        StdUtil.println(finalSummary.toString());
    }

    @Override
    protected StringBuilder summaryDeferLogging() {
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.NEW_LINE);

        // Separate flags let each header appear at most once for all jobs together.
        boolean writeDeferHeader = true;
        boolean writeDGHeader = true;

        // Only finished jobs contribute, and each one's config is looked up again by its SID.
        for (UpgradeJob job : this.jobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = this.settings.findConfigFromSID(job.getOracleSid());
            Path deferListFile = Paths.get(upgcfg.getPath(Directory.TEMP_DIR).toString(),
                    "defer_logging_list_" + upgcfg.getSid());
            if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
                try (BufferedReader reader = Files.newBufferedReader(deferListFile, StandardCharsets.UTF_8)) {
                    String currentLine = null;
                    while ((currentLine = reader.readLine()) != null) {
                        // The defer header is written only once a line is actually read, so an
                        // empty file adds nothing. The Data Guard header below is written as soon
                        // as its file opens, even if the file is empty.
                        if (writeDeferHeader) {
                            sb.append(lang.txt("FINAL_ENABLE_LOGGING")).append(Constants.NEW_LINE);
                            writeDeferHeader = false;
                        }
                        sb.append(currentLine).append(Constants.NEW_LINE);
                    }
                } catch (IOException e) {
                    // The English message carries the exception text for the log while the
                    // localized one omits it. The loop then continues with the next job.
                    String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " + e.getMessage();
                    String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
                    logger.error(msgeng, e, msgloc);
                }
            }
        }
        for (UpgradeJob job : this.jobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = this.settings.findConfigFromSID(job.getOracleSid());
            Path disableDGBrokerFile = Paths.get(upgcfg.getPath(Directory.TEMP_DIR).toString(),
                    "dg_broker_disable_" + upgcfg.getSid());
            if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {
                try (BufferedReader reader = Files.newBufferedReader(disableDGBrokerFile, StandardCharsets.UTF_8)) {
                    String currentLine = null;
                    if (writeDGHeader) {
                        sb.append(lang.txt("FINAL_ENABLE_DGBROKER")).append(Constants.NEW_LINE);
                        writeDGHeader = false;
                    }
                    while ((currentLine = reader.readLine()) != null) {
                        sb.append(currentLine).append(Constants.NEW_LINE);
                    }
                } catch (IOException e) {
                    String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile + " " + e.getMessage();
                    String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile;
                    logger.error(msgeng, e, msgloc);
                }
            }
        }

        for (UpgradeJob job : this.jobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = this.settings.findConfigFromSID(job.getOracleSid());
            // For a database named PROD this gives PROD_postupgrade.log, which is inserted into
            // the standby header.
            String checkTxtReport = upgcfg.getDbName() + "_" + "postupgrade" + ".log";
            List<String> pdbList = UpgradeUtilities.getStandbyNonePdbList(upgcfg);
            // Unlike the file sections, this header is repeated for every finished job whose list
            // is non-empty.
            if (!pdbList.isEmpty()) {
                sb.append(lang.txt("FINAL_PDB_STANDBY_NONE", checkTxtReport)).append(Constants.NEW_LINE);
                for (String pdbName : pdbList) {
                    sb.append(pdbName).append(Constants.NEW_LINE);
                }
            }
        }
        return sb;
    }

    @Override
    protected StringBuilder printAdditionalInfo() {
        // The upgrade exit adds no extra information after the summary.
        return new StringBuilder();
    }

}
