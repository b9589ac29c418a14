/*
 * Builds text statistics reports for a finished upgrade job from snapshots recorded in the
 * database while it ran. createReports first resolves the job's configuration. validateCreation
 * then checks that the job is eligible and creates the report directory. Only after that are the
 * catproc and root reports built, plus a PDB report for a CDB, and the statistic resources
 * dropped. Each report looks up a begin and an end snapshot id by sequence name, writes a script
 * made of a variable header and the bundled report script, and executes it. validateCreation sets
 * statLogger and fullPath, which the report methods use, so it must run first.
 */
package oracle.upgrade.autoupgrade.upgStat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class StatReport {

    /**
     * Language
     */
    private final Language lang = Language.getInstance();
    /**
     * AutoUpgrade Log
     */
    private final UpgLogger upgLogger;
    /**
     * Statistic log
     */
    private UpgLogger statLogger;
    /**
     * Current Job
     */
    private final UpgradeJob job;
    /**
     * Job ID
     */
    private final int jobId;
    /**
     * Database Configuration
     */
    private UpgradeConfig upgradeConfig;
    /**
     * Reports storage directory
     */
    private Path fullPath;


    /**
     * Only the job and its id are fixed here; upgradeConfig, statLogger and fullPath are filled in
     * later by createReports and validateCreation.
     */
    public StatReport(UpgradeJob job, UpgLogger logger){
        this.upgLogger = logger;
        this.job = job;
        this.jobId = job.getJobId();
    }

    /**
     * Exceptions thrown while finding the configuration, validating or building reports are caught
     * below and logged as warnings with the job id, so they are not passed to the caller. A report
     * skipped for missing snapshots, or whose script fails, does not stop the following reports.
     */
    public void createReports(){
        upgLogger.info(lang.entxt("START"));

        try{
            // Find config
            upgradeConfig = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());

            // Validate job can create reports
            if (!validateCreation()){
                // Nothing is dropped on this path, because validateCreation already drops the
                // statistic resources itself in the cases that need it.
                return;
            }

            // Create report for catalog and catproc
            buildReport(StatReportName.REPORT_CATPROC);
            // Create standard upgrade report
            buildReport(StatReportName.REPORT_ROOT);

            // CDB -> Create PDBs execution report
            boolean isCDB = upgradeConfig.isCdb();
            if (isCDB){
                buildReport(StatReportName.REPORT_FULL_PDBS);
            }

            // Reports created, drop statistic resources
            StatUtils.dropStatResources(statLogger, upgradeConfig, jobId);
            upgLogger.info(lang.entxt("STOP"));
        } catch (Exception e){
            upgLogger.warn(lang.entxt("STAT_REPORT_ERROR", jobId));
            upgLogger.warn(e.getMessage(), e);
        }

    }

    /**
     * Checks run in a fixed order and the first failure returns false: follower mode, presence of
     * the cached StatJobCtl, the ignorable flag, the current sequence being REPORT, then directory
     * creation. statLogger is assigned only after the StatJobCtl check, so the first two branches
     * log through upgLogger.
     */
    private boolean validateCreation(){
        upgLogger.info(lang.entxt("START"));
        if (UpgradeSettings.getInstance().isFollower()){
            upgLogger.info(lang.entxt("STAT_REPORT_FOLLOWER", jobId));
            return false;
        }
        // Stats was enabled for this job?
        Optional<StatJobCtl> optionalStatJobCtl = job.getFromCache(ContextValues.stat_control);
        if (!optionalStatJobCtl.isPresent()){
            upgLogger.info(lang.entxt("STAT_REPORT_NOT_STAT_CONTROL", jobId));
            return false;
        }
        statLogger = StatOrchestrator.getInstance().getLogger();
        StatJobCtl statJobCtl = optionalStatJobCtl.get();

        // Report cannot be created -> ignorable
        if (statJobCtl.isIgnorable()){
            statLogger.info(lang.entxt("STAT_REPORT_JOB_IS_IGNORABLE", jobId));

            // Clean up resources
            if (statJobCtl.getCurrentSequence() != StatSequence.NO_SEQUENCE){
                statLogger.info(lang.entxt("STAT_REPORT_JOB_IS_IGNORABLE_WITH_SEQUENCE", jobId));
                StatUtils.dropStatResources(statLogger, upgradeConfig, jobId);
            }
            return false;
        }
        // Any sequence other than REPORT, for example ROOT_ERROR, drops the resources and produces
        // no report.
        if (statJobCtl.getCurrentSequence() != StatSequence.REPORT){
            StatUtils.dropStatResources(statLogger, upgradeConfig, jobId);
            statLogger.info(lang.entxt("STAT_REPORT_WRONG_SEQUENCE", jobId));
            return false;
        }
        // Job can create report ,create directory
        String path = upgradeConfig.path(UpgradeDirectory.JOB_DIRECTORY.name());
        String statName = UpgradeDirectory.UPGSTAT.val();
        // Reports go into the job directory under the UPGSTAT entry; createDirectories also
        // succeeds when the directory already exists.
        fullPath = Paths.get(path, statName);
        try {
            Files.createDirectories(fullPath);
        } catch (IOException ioException) {
            statLogger.info(lang.entxt("STAT_REPORT_DIRECTORY_ERROR", jobId));
            statLogger.warn(ioException.getMessage(),ioException);
            return false;
        }
        upgLogger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Each report is bounded by two snapshots named after StatSequence values; a -1 from either
     * lookup makes createReport skip the report without an error.
     */
    private void buildReport(StatReportName reportName){
        statLogger.info(lang.entxt("START"));
        // Get initial and final values
        int beginSnap;
        int endSnap;
        switch (reportName){
            case REPORT_CATPROC:
                // Get Snap ID
                beginSnap = getSnapId(StatSequence.ROOT_START);
                endSnap = getSnapId(StatSequence.ROOT_CATPROC);
                break;
            case REPORT_ROOT:
                // Get Snap ID
                beginSnap = getSnapId(StatSequence.ROOT_START);
                int rootEndProvisional =  getSnapId(StatSequence.ROOT_PROVISIONAL_END);
                int rootEnd = getSnapId(StatSequence.ROOT_END);
                // Both lookups always run, and ROOT_END wins when it was found: with ROOT_END at
                // -1 and the provisional snapshot at 42, endSnap is 42.
                endSnap = rootEnd == -1 ? rootEndProvisional : rootEnd;
                break;
            case REPORT_FULL_PDBS:
                // Get Snap ID
                beginSnap = getSnapId(StatSequence.PDBS_START);
                endSnap = getSnapId(StatSequence.PDBS_END);
                break;
            default:
                beginSnap = -1;
                endSnap = -1;
                break;
        }

        // Create report

        Path reportPath = fullPath.resolve(reportName.getReportName());
        createReport(beginSnap, endSnap, reportPath);
        statLogger.info(lang.entxt("STOP"));
    }

    /**
     * The description matched is the enum constant's name, so ROOT_START queries description =
     * 'ROOT_START'. A null or empty result, or text that is not a plain integer such as '17.5',
     * returns -1, while '17' returns 17.
     */
    private int getSnapId(StatSequence statSequence){
        String QUERY = "SELECT snap_id FROM sys.upd$_snapshot WHERE description = '" + statSequence + "';";

        // run query 
        statLogger.info(lang.entxt("STAT_REPORT_GET_SNAPSHOT_ID", statSequence, jobId));
        String result = StatUtils.runQuery(job, statLogger, QUERY);
        if (result == null || result.isEmpty()){
            statLogger.warn(lang.entxt("STAT_REPORT_GET_SNAPSHOT_ID_ERROR", statSequence , jobId));
            return -1;
        }

        try{
            return Integer.parseInt(result);
        } catch (NumberFormatException numberFormatException){
            statLogger.warn(lang.entxt("STAT_REPORT_GET_SNAPSHOT_ID_ERROR_PARSING", statSequence, jobId));
            return -1;
        }
    }

    private void createReport(int beginSnap, int endSnap, Path path){
        statLogger.info(lang.entxt("START"));
        // -1 marks a snapshot that was not found or could not be parsed, and such a report is
        // skipped.
        if (beginSnap == -1 || endSnap == -1){
            return;
        }
        // Create script for creation
        String variables = prepareVariablesForTheScript(beginSnap, endSnap, path.toString());
        String query = createScript(variables);

        // Create temp file
        Path upgStatDirectory = StatOrchestrator.getInstance().getUpgStatDirectory();
        // The script sits in the parent of the UPGSTAT directory and is named with the job id, for
        // example report7.sql for job 7. Each report of the job reuses and overwrites this same
        // file.
        Path scriptPath = upgStatDirectory.getParent().resolve("report" + jobId + ".sql");
        // Write report and execute script
        try{
            Files.write(scriptPath, query.getBytes(StandardCharsets.UTF_8));
            StatUtils.executeScript(scriptPath, statLogger,upgradeConfig);
            statLogger.info(lang.entxt("STAT_REPORT_CREATED", path, jobId));
            // The script is deleted only after executeScript returns without an exception.
            Files.deleteIfExists(scriptPath);

        } catch (IOException e){
            statLogger.warn(lang.entxt("STAT_REPORT_WRITE_FAILED", path, jobId));
            statLogger.warn(e.getMessage(), e);
        }catch (SQLException e){
            statLogger.warn(lang.entxt("STAT_REPORT_EXECUTE_FAILED", path, jobId));
            statLogger.warn(e.getMessage(), e);
        }

        statLogger.info(lang.entxt("STOP"));
    }



    /**
     * The header replaces the argument block of the report script. It defines the two snapshot ids
     * and the report path, then issues spool to that path between set termout off and on. With 5,
     * 9 and /j/nonpdb_upg.txt it holds define begin_snap = 5 and define report_name =
     * '/j/nonpdb_upg.txt'.
     */
    private String prepareVariablesForTheScript(int beginSnap, int endSnap, String path){
        return String.join(
                System.lineSeparator(),
                Constants.NEW_LINE,
                "define begin_snap = " + beginSnap,
                "define end_snap = " + endSnap,
                "define report_name = '" + path + "'",
                "set termout off",
                "spool '&report_name'",
                "set termout on",
                Constants.NEW_LINE);
    }

    /**
     * Text between the end of the last '--AUTOUPGRADE -AS' marker and the first '--AUTOUPGRADE
     * -AE' marker is replaced by the header, and both markers are kept. String.replace swaps every
     * occurrence of that text. Without the end marker, substring throws
     * StringIndexOutOfBoundsException, which createReports catches.
     */
    private String createScript(String header){
        ResourceFinder createReport = new ResourceFinder(StatScript.SQL_UTLUPD_CRRPT.getScriptPath());
        String script = createReport.getResourceAsText();

        int indexOfArgsStart = script.lastIndexOf("--AUTOUPGRADE -AS");
        int indexOfArgsEnd = script.indexOf("--AUTOUPGRADE -AE");
        String subScript = script.substring(indexOfArgsStart + "--AUTOUPGRADE -AS".length() , indexOfArgsEnd);

        return script.replace(subScript,header);
    }

}
