/*
 * Timer task that installs the statistics tables and package for a job once the STANDARD package
 * is loaded, then records the outcome. Each run returns early until checkStdPkgIsLoaded passes,
 * which needs the package's stime to match sysdate and to be no earlier than instance startup. It
 * then drops earlier statistic resources, writes the two creation scripts from bundled resources
 * into the UPGSTAT directory, and executes them. The job's snapshot sequence is saved as
 * ROOT_START or ROOT_STANDARD_FAILED through the message broker. isTaskEnable is cleared after
 * that single attempt, so later runs do nothing.
 */
package oracle.upgrade.autoupgrade.upgStat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.aloop.TimerEvent;
import oracle.upgrade.commons.messaging.MessageBroker;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class StatTaskStandard extends TimerEvent {

    /**
     * Language
     */
    private final Language lang = Language.getInstance();

    /**
     * Current logger for this job
     */
    private final UpgLogger logger;
    
    /**
     * Internal Flag
     */
    private boolean isTaskEnable;

    /**
     * Job data
     */
    private final UpgradeJob job;

    /**
     * Job ID Cache
     */
    private final int jobId;

    /**
     * Messaging system
     */
    private final MessageBroker broker;

    /**
     * Configuration to run queries 
     */
    private final UpgradeConfig upgradeConfig;


    /**
     * The configuration is looked up once from the job's SID and reused for dropping resources and
     * executing scripts.
     */
    public StatTaskStandard(UpgradeJob job, UpgLogger logger){
        this.job = job;
        this.logger = logger;
        this.isTaskEnable = true; 
        this.broker = MessageBroker.getInstance();
        this.jobId = job.getJobId();
        this.upgradeConfig = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());
    }

    /**
     * The creation scripts run at most once. Whether they succeed or fail, isTaskEnable is cleared
     * below, so a failed creation is not retried and the sequence value is written only once.
     */
    @Override
    public void run() {

        // Run only while the task is enabled
        if (!isTaskEnable){
            return;
        }

        // Check if STANDARD PACKAGE is loaded for current SID & VALIDATE PACKAGE VERSION
        if (!checkStdPkgIsLoaded()){
            return;
        } 

        // Create and execute UTLUPD_CRTBLS and UTLUPD_CRPKG sql files 
        if (!executeStatisticsScripts()){
            broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_STANDARD_FAILED, job);
            logger.warn(lang.entxt("STAT_RESOURCES_CREATION_FAILED", jobId));
        }
        else {
            broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_START, job);
            logger.info(lang.entxt("STAT_RESOURCES_CREATION_FINISHED", jobId));
        }
        isTaskEnable = false;
    }

    /**
     * Obtains timestamps of database and standard package
     * @return - boolean true if timestamps are correct 
     */
    private boolean standardPackageValidation(){
        logger.info(lang.entxt("STAT_STANDARD_PACKAGE_VALIDATION", jobId));

        // Both times are formatted to the minute as YYYY/MM/DD HH24:MI so they parse with the
        // matching SimpleDateFormat pattern, and seconds are ignored in the comparison.
        String SQL_FROM_INSTANCE = "SELECT TO_CHAR(startup_time, 'YYYY/MM/DD HH24:MI') FROM sys.v$instance;";
        String SQL_FROM_OBJ = "SELECT TO_CHAR(stime, 'YYYY/MM/DD HH24:MI') FROM sys.obj$  WHERE name = 'STANDARD' AND type#=11 AND status=1;";

        // Query results 
        String resultFromInstance = StatUtils.runQuery(job, logger, SQL_FROM_INSTANCE);
        String resultFromOjb = StatUtils.runQuery(job, logger, SQL_FROM_OBJ);

        // Look for null
        if ((resultFromInstance == null || resultFromOjb == null)){
            logger.info(lang.entxt("STAT_STANDARD_PACKAGE_VALIDATION_QUERY_ERROR", jobId));
            return false;
        }

        logger.info(lang.entxt("STAT_STANDARD_PACKAGE_VALIDATION_QUERY_RESULTS", resultFromInstance, resultFromOjb, jobId));

        //Compare values
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try{
            Date dateInstance = simpleDateFormat.parse(resultFromInstance);
            Date dateObj = simpleDateFormat.parse(resultFromOjb);

            // Validation fails only when stime is earlier than instance startup. One minute
            // earlier gives a negative result and returns false, while the same minute gives 0 and
            // passes.
            int result = dateObj.compareTo(dateInstance);
            if (result < 0){
                logger.info(lang.entxt("STAT_STANDARD_PACKAGE_VALIDATION_NOT_PASSED", jobId));
                return false;
            } 
        } catch(ParseException | NullPointerException e){

            // Intended to catch unexpected ParseException and NullPointerException
            logger.info(lang.entxt("STAT_STANDARD_PACKAGE_VALIDATION_ERROR", jobId));
            return false;
        }
        logger.info(lang.entxt("STAT_STANDARD_PACKAGE_VALIDATION_PASSED", jobId));
        return true;
    }

    /**
     * Check if the Standard package is loaded
     * @return boolean - true if STANDARD is loaded and its timestamp validation passed
     */
    private boolean checkStdPkgIsLoaded() {
        // The CASE yields 'true' only when the trimmed sysdate equals the trimmed stime of the
        // matching STANDARD row. With no such row the subquery is null, the comparison is not
        // true, and 'false' is returned.
        String QUERY = String.join(System.lineSeparator(), 
                "SELECT",
                "   CASE WHEN",
                "       TRIM((SELECT sysdate AS system_date",
                "           FROM sys.Dual)) =",
                "       TRIM((SELECT stime",
                "           FROM sys.obj$",
                "   WHERE name = 'STANDARD' AND type#=11 AND status=1))",
                "   THEN 'true' ELSE 'false' END FROM sys.dual;"
        );
        // Run Query
        logger.info(lang.entxt("STAT_QUERY_STANDARD_RUN", jobId));
        String result = StatUtils.runQuery(job, logger, QUERY);
        if (result == null){ 
            logger.info(lang.entxt("STAT_QUERY_STANDARD_ERROR", jobId));
            return false;
        }

        // contains is used rather than equals, so surrounding whitespace in the returned text
        // still counts as true.
        if (!result.contains("true")){
            logger.info(lang.entxt("STAT_QUERY_STANDARD_FALSE", jobId));
            return false;
        }
        // Validates timestamps between Standard package and database
        if (!standardPackageValidation()){
            return false;
        }

        logger.info(lang.entxt("STAT_QUERY_STANDARD_TRUE", jobId));
        return true;
    }

    /**
     * Create Table and Package for catalog, using oracle Methods
     */
    private boolean executeStatisticsScripts(){
        logger.info(lang.entxt("START"));
        // Prepare file for write scripts
        Path upgStatDirectory = StatOrchestrator.getInstance().getUpgStatDirectory();
        String crtTbl = "crtTbl" + jobId + ".sql";
        String crtPkg = "crtPkg" + jobId + ".sql";
        
        
        Path crtTablePath = upgStatDirectory.resolve(crtTbl);
        Path crtPkgPath = upgStatDirectory.resolve(crtPkg);

        // Clean 
        logger.info(lang.entxt("STAT_RESOURCES_DELETE", jobId));
        // Statistic resources already present for this job are dropped before the creation scripts
        // run.
        StatUtils.dropStatResources(logger, upgradeConfig, jobId);

        // Write scripts 
        try{
            // Both files are written before either is executed, and the table script runs before
            // the package script. Any IOException or SQLException returns false.
            writeScriptFromResourceFinder(crtTablePath, StatScript.SQL_UTLUPD_CRTBLS);
            writeScriptFromResourceFinder(crtPkgPath, StatScript.SQL_UTLUPD_CRPKG);
            StatUtils.executeScript(crtTablePath, logger, upgradeConfig);
            StatUtils.executeScript(crtPkgPath, logger, upgradeConfig);
        } catch (IOException e){
            logger.info(lang.entxt("STAT_RESOURCES_WRITE_ERROR", jobId));
            logger.warn(e.getMessage(), e);
            return false;
        } catch (SQLException e){
            logger.info(lang.entxt("STAT_RESOURCES_EXECUTION_ERROR", jobId));
            logger.warn(e.getMessage(), e);
            return false;
        }

        // Execution was fine, delete files 
        try{
            Files.deleteIfExists(crtTablePath);
            Files.deleteIfExists(crtPkgPath);
        } catch (IOException e){
            logger.info(lang.entxt("STAT_RESOURCES_DROP_SCRIPTS_FAILED", jobId));
            logger.warn(e.getMessage(), e);
            // File was not deleted, but resources were created so it doesnt matter for us 
        }

        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Copies the resource text to the given path as UTF-8. Files.write with no options creates the
     * file or truncates an existing one, and an IOException is passed on to
     * executeStatisticsScripts.
     */
    private void writeScriptFromResourceFinder(Path scriptPath, StatScript scriptResource) throws IOException{
        logger.info(lang.entxt("START"));
        ResourceFinder resourceFinder = new ResourceFinder(scriptResource.getScriptPath());
        String resourceContent = resourceFinder.getResourceAsText();
        Files.write(scriptPath, resourceContent.getBytes(StandardCharsets.UTF_8));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Returns 8 as this task's TimerEvent interval value, against 3 for StatTaskPhases.
     */
    @Override
    public int timer() {
        return 8;
    }

}
