/*
 * Tracks how far an upgrade or patch run has got for one database or container and reports it. It
 * polls either the upgrade resume registry for phase numbers or v$sql for a count of datapatch
 * file calls, and divides the result by maxNoOfPhases to get a fraction. That fraction goes to the
 * job state, the progress display, the shared per-container percentage table and the logs.
 * checkUpgradeProgress and checkPatchProgress are the entry points: each is meant to be called
 * again with the value it returned last time, and when that value changes it creates the resume
 * file if it is absent and sends a pulse. The constructor fails unless a dbupgrade progress state
 * exists for the container, or for the SID when no container is given.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 this class is used to provide util function support to the CatCtl Monitor threads,
 the base class is BackBone
 */
public final class CatctlMonUtils extends BackBone {

    private final Language lang = Language.getInstance();
    private final String dbName;
    private final String dbNamDsp;
    private final String conName;
    /**
     * Raw run-file count from the previous poll in which the count fell below its predecessor;
     * getCurrentRunFiles subtracts it so a falling v$sql count never lowers the running total.
     */
    private long deltaRunFiles = 0L;
    /**
     * Sentinel that none of the queries can return (they yield -1, 0 or a phase number), so a
     * failed query can be told apart and the previous phase kept.
     */
    private static final long PHASE_QUERY_FAILED = Long.MIN_VALUE;
    private final String phaseQuery;

    private final String UPGRADE_RUNNING;
    /**
     * Finds the lowest phase for the running version that has errors, or that has equal start and
     * end times with errorcnt -1; DECODE turns "no such row" into -1.
     */
    private static final String QUERYRESUMEPHASE = "SELECT TRIM(DECODE(MIN(PHASENO),null,-1,MIN(PHASENO))) " +
            "FROM sys.registry$upg_resume " +
            "WHERE (errorcnt>0 AND version=(select version from v$instance)) OR " +
            "(version=(select version from sys.v$instance) AND (starttime=endtime) AND errorcnt=-1);";

    /**
     * Finds the highest error-free phase for the running version, or -1 when there is none;
     * getCurrentPhaseNo uses this to tell a finished run from one that has not begun.
     */
    private static final String QUERYRESUMECOMPLETED = "SELECT TRIM(DECODE(MAX(PHASENO),null,-1,MAX(PHASENO))) " +
            "FROM sys.registry$upg_resume WHERE (errorcnt=0 AND version=(select version from sys.v$instance)) OR " +
            "(version=(select version from sys.v$instance) AND (starttime=endtime) and errorcnt=0);";

    /**
     * Ends after "STARTTIME > " so that a start-time expression can be appended.
     */
    public static final String QUERYCURRENTPHASE = "SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) " +
            "FROM sys.registry$upg_resume WHERE version=(select version from sys.v$instance) AND STARTTIME > ";

    /**
     * Counts statements in the current container's cursor cache that contain SELECT 'Calling and
     * belong to the datapatch application module; getCurrentRunFiles treats this as the number of
     * files run.
     */
    private static final String QUERYCURRENTRUNFILES = "select TRIM(count(sql_text)) from v$sql " +
            "where sql_text LIKE '%SELECT ''Calling%' and " +
            "con_id=SYS_CONTEXT('USERENV','CON_ID') and " +
            "module='APP$CDB$DATAPATCH APPLICATION';";

    private final boolean isRu;
    private final UpgradeConfig upgCfg;
    private final File resumeFile;
    private final UpgLogger logger;
    private final String containerName;
    private final SimpleState state;
    private final long maxNoOfPhases;
    private final ExecuteSql executeSql;
    private final TableBuilder<UpgradePercentage> tableBuilder;
    /**
     * Shared map from database name to one row per container; displayCompletionPercentage edits
     * the matching row in place and renders the whole list.
     */
    private final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable;

    CatctlMonUtils(final UpgradeConfig upgCfg,
                   final File resumeFile,
                   final UpgLogger logger,
                   final String containerName,
                   final long maxNoOfPhases,
                   final Date todaysDate,
                   final ExecuteSql executeSql,
                   final TableBuilder<UpgradePercentage> tableBuilder,
                   final List<UpgradePercentage> upgradePercentages,
                   final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable,
                   final int jobId) {
        super(jobId);

        this.upgCfg = upgCfg;
        this.resumeFile = resumeFile;
        this.logger = logger;
        this.containerName = containerName;
        this.maxNoOfPhases = maxNoOfPhases;
        this.executeSql = executeSql;
        this.tableBuilder = tableBuilder;
        this.percentagesTable = percentagesTable;

        // Only phases started after todaysDate count, so rows left in the resume registry by an
        // earlier run at the same version are ignored.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String phaseDate = formatter.format(todaysDate);
        phaseQuery = new StringBuilder()
                .append("SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) FROM ")
                .append("sys.registry$upg_resume WHERE version=(select version from sys.v$instance) ")
                .append("AND STARTTIME > TO_TIMESTAMP('").append(phaseDate).append("'")
                .append(", ").append("'").append("YYYY-MM-DD HH24:MI:SS").append("'")
                .append(");").toString();


        this.isRu = this.upgCfg.isRunRu();

        this.UPGRADE_RUNNING = this.isRu ? this.lang.txt("PATCH_RUNNING") :
                this.lang.txt("UPGRADE_RUNNING");

        this.dbName = upgCfg.getDbName().toLowerCase();
        // Display name, e.g. database ORCL with container PDB1 gives "orcl-pdb1"; without a
        // container it is just "orcl".
        this.dbNamDsp = (this.containerName != null) ? this.dbName + "-" + this.containerName.toLowerCase() :
                this.dbName;

        // Use container name if we have supplied it.
        this.conName = (containerName == null) ? upgCfg.getDbName() : containerName;

        // Without a container name the state is looked up by the SID.
        String iConName = (containerName == null) ? upgCfg.getSID() : containerName;
        // orElseThrow makes construction fail with IllegalStateException when no progress state is
        // registered under this name.
        Optional<SimpleState> optionalState = this.getFromConName(iConName, ContextValues.progress_dbupgrade);

        this.state = optionalState.orElseThrow(IllegalStateException::new);
        this.saveToCache(ContextValues.stat_max_no_of_phases, maxNoOfPhases);
    }

    /**
     * Works out the phase fraction, e.g. phase 54 of 108 gives 0.5 and 50%. A phase number above
     * the maximum is clamped to 0.99, so it never reads as a finished run.
     */
    private long updatePhase(final long prevPhase) {
        long currentPhase = this.getCurrentPhaseNo(prevPhase);
        double completed;
        if (currentPhase > this.maxNoOfPhases) {
            completed = 0.99;
        } else {
            completed = (double) currentPhase / this.maxNoOfPhases;
        }
        this.displayCompletionPercentage(completed, "COMPLETION_PERCENTAGE", 0);
        // Rounds half up: 0.505 becomes 50.5 + 0.5 = 51.
        int percentage = (int) (completed * 100.0 + 0.5);
        this.state.updateProgress(percentage);
        String phase = this.lang.txt("PHASE_NO", currentPhase, Long.toString(this.maxNoOfPhases));
        this.progress.updateProgressPercentage(this.conName, percentage, phase);
        return currentPhase;
    }

    /**
     * Returns the current phase, which becomes prevPhase on the next call; side effects happen
     * only when the phase moved. A failure to create the resume file is logged and does not stop
     * monitoring.
     */
    protected long checkUpgradeProgress(long prevPhase) {
        long currentPhase = this.updatePhase(prevPhase);
        if (prevPhase != currentPhase) {
            try {
                this.resumeFile.createNewFile();
            } catch (IOException e) {
                this.logger.info(this.lang.entxt("CREATE_FILE_FAILED", this.resumeFile.toString(),
                        e.getMessage()));
            }
            this.pulse();
        }
        return currentPhase;
    }

    /**
     * Formats the fraction as a whole percentage, e.g. 0.456 gives "46%", and returns that string.
     * It expects percentagesTable to hold an entry for the database name. The matching container
     * row gets a failure text when status is nonzero, a success or aborting text at 100%, and
     * otherwise a progress text.
     */
    protected String displayCompletionPercentage(double completed, final String msg, final int status) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
        String result = percentFormat.format(completed);
        String msgeng = "";
        String msgloc = "";

        // For a non-CDB the row is matched by the lower-cased database name; the comparison
        // ignores case.
        String conName = this.upgCfg.isCdb() ? this.containerName : this.dbName;
        String abortFileName = this.upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())
                + Constants.FILE_SEP + "catctl_abort.txt";

        for (final UpgradePercentage upgradePercentage : this.percentagesTable.get(this.upgCfg.getDbName())) {
            if (upgradePercentage.getConName().equalsIgnoreCase(conName)) {
                if (status != 0) {
                    String msg1 = this.isRu ? "PATCH_FAILED" : "UPGRADE_FAILED";
                    msgloc = this.lang.txt(msg1, this.dbNamDsp);
                } else if (result.equals("100%")) {
                    File abortFile = new File(abortFileName);
                    String msg2;
                    // At 100% the presence of catctl_abort.txt in the dbupgrade directory decides
                    // between the aborting and success messages.
                    if (abortFile.exists()) {
                        msg2 = this.isRu ? "PATCH_ABORTING" : "UPGRADE_ABORTING";
                    } else {
                        msg2 = this.isRu ? "PATCH_SUCCESS" : "UPGRADE_SUCCESS";
                    }
                    msgloc = this.lang.txt(msg2, this.dbNamDsp);
                } else {
                    String msg3 = this.isRu ? "PATCH_LSJ_MSG" : "UPGRADE_LSJ_MSG";
                    if (this.upgCfg.isCdb()) {
                        msgloc = this.lang.txt(msg3, result, conName);
                        msgeng = this.lang.entxt(msg3, result, conName);
                    } else {
                        msgloc = this.lang.txt(msg3, result, "");
                        msgeng = this.lang.entxt(msg3, result, "");
                    }
                    // Only the in-progress branch pushes a separate message and log line before
                    // setting the row text to the completed-percentage form.
                    this.updateMessage(msgloc);
                    this.logger.info(msgeng, msgloc);
                    String msg4 = this.isRu ? "PATCH_COMPLETED" : "UPGRADE_COMPLETED";
                    msgloc = this.lang.txt(msg4, result);
                }
                upgradePercentage.setPercentage(msgloc);
            }
        }

        final String tableString = this.tableBuilder.createString(this.percentagesTable.get(this.upgCfg.getDbName()));
        msgeng = this.lang.entxt(msg, this.lang.entxt(this.UPGRADE_RUNNING), result, this.dbNamDsp, "", tableString);
        msgloc = this.lang.txt(msg, this.lang.txt(this.UPGRADE_RUNNING), result, this.dbNamDsp, "", tableString);
        // Indents every continuation line so a multi-line table stays aligned under the details
        // prefix.
        this.updateDetails(msgloc.replaceAll("\n", "\n                 "));

        // Failure reports (nonzero status) update the details but skip the English log line.
        if (status == 0) {
            this.logger.info(msgeng);
        }
        return result;
    }

    protected void displaySqlStatementCount(final String prevCmdsInProgress,
                                            final String cmdsInProgress, final boolean isProgress) {
        String msgeng = this.lang.entxt("COMMANDS_IN_PROGRESS", prevCmdsInProgress,
                cmdsInProgress, this.dbNamDsp);
        String msgloc = this.lang.txt("COMMANDS_IN_PROGRESS", prevCmdsInProgress,
                cmdsInProgress, this.dbNamDsp);

        // Reports 0% together with the command counts, replacing any phase text shown for this
        // container.
        this.progress.updateProgressPercentage(this.conName, 0, msgloc);
        this.logger.info(msgeng);
        if (isProgress) {
            this.updateDetails(msgloc.replaceAll(Constants.NEW_LINE, ""));
        }
    }

    /**
     * Reports progress if at least one entry is true; an empty list counts as not progressing.
     * Only the progressing case sends a pulse, and either way the progress percentage is reset to
     * 0 with the message.
     */
    protected void checkProgress(final ArrayList<Boolean> progressAry) {
        boolean isProgress = false;

        for (Boolean b : progressAry) {
            boolean temp = b;
            if (temp) {
                isProgress = true;
                break;
            }
        }

        String msgeng, msgloc;
        if (isProgress) {
            msgeng = this.lang.entxt("UPGRADE_IS_PROGRESSING", this.getJob().getStageName(),
                    this.dbNamDsp);
            msgloc = this.lang.txt("UPGRADE_IS_PROGRESSING", this.getJob().getStageName(),
                    this.dbNamDsp);

            this.logger.info(msgeng);
            this.pulse();
            this.updateDetails(msgloc);
        } else {
            msgeng = this.lang.entxt("UPGRADE_IS_NOT_PROGRESSING", this.getJob().getStageName(),
                    this.dbNamDsp);
            msgloc = this.lang.txt("UPGRADE_IS_NOT_PROGRESSING", this.getJob().getStageName(),
                    this.dbNamDsp);
            this.logger.info(msgeng);
            this.updateDetails(msgloc);
        }
        this.progress.updateProgressPercentage(this.conName, 0, msgloc);
    }

    protected long setTimerValueInMilliSec(String timeVal) {
        // Converts minutes to milliseconds, e.g. "5" gives 300000; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(timeVal) * 60000;
    }

    /**
     * Runs one query against the container and parses its single value. It returns
     * PHASE_QUERY_FAILED on SQLException, and 0 when the output is empty or not a number. Newlines
     * are stripped before parsing.
     */
    private long getCurrentPhaseQuery(final String sqlQuery) {
        String currentPhaseNo;
        try {
            currentPhaseNo = this.executeSql.doSqlCmds(
                    Collections.singletonList(sqlQuery),
                    this.containerName,
                    null,
                    true);
        } catch (SQLException se) {
            this.logger.info(se.getMessage(), se);
            return PHASE_QUERY_FAILED;
        }
        final String currentPhaseNum;

        if (currentPhaseNo == null || currentPhaseNo.isEmpty()) {
            this.logger.info(this.lang.entxt("SQLPLUS_BUF") + "");
            currentPhaseNum = "0";
        } else {
            this.logger.info(this.lang.entxt("SQLPLUS_BUF") + currentPhaseNo);
            currentPhaseNum = currentPhaseNo.replaceAll(Constants.NEW_LINE, "");
        }
        long returnPhaseNo = 0;

        try {
            returnPhaseNo = Long.parseLong(currentPhaseNum);
        } catch (NumberFormatException e) {
            this.logger.info(this.lang.entxt("UPGRADE_NO_FORMAT_ERROR", e.getMessage()));
            returnPhaseNo = 0;
        }
        return returnPhaseNo;
    }

    /**
     * Uses a fallback chain. Phases started since todaysDate are tried first. If there are none
     * (0), the lowest failed or open phase is used. If that is also absent (-1) but an error-free
     * phase exists, the run is treated as complete and maxNoOfPhases is reported; otherwise 0. A
     * failure at any step returns prevPhase unchanged.
     */
    private long getCurrentPhaseNo(long prevPhase) {
        // This initial value is overwritten before use; the real fallback to prevPhase is the
        // early returns.
        long returnPhaseNo = prevPhase;

        returnPhaseNo = this.getCurrentPhaseQuery(this.phaseQuery);
        if (returnPhaseNo == PHASE_QUERY_FAILED) {
            return prevPhase;
        }

        if (returnPhaseNo == 0) {
            returnPhaseNo = this.getCurrentPhaseQuery(QUERYRESUMEPHASE);
            if (returnPhaseNo == PHASE_QUERY_FAILED) {
                return prevPhase;
            }


            if (returnPhaseNo == -1) {
                returnPhaseNo = this.getCurrentPhaseQuery(QUERYRESUMECOMPLETED);
                if (returnPhaseNo == PHASE_QUERY_FAILED) {
                    return prevPhase;
                }

                if (returnPhaseNo != -1) {
                    // Any completed phase, e.g. 40, becomes the maximum, e.g. 108, giving 100%.
                    returnPhaseNo = this.maxNoOfPhases;
                }
            }

            if (returnPhaseNo == -1) {
                returnPhaseNo = 0;
            }
        }
        return returnPhaseNo;
    }


    /**
     * Patch counterpart of checkUpgradeProgress: returns the accumulated file count, which becomes
     * prevFilesRun next time, and touches the resume file and pulses only when it changed.
     */
    protected long checkPatchProgress(final long prevFilesRun) {
        long currentFilesRun = this.updateRunFiles(prevFilesRun);
        if (prevFilesRun != currentFilesRun) {
            try {
                this.resumeFile.createNewFile();
            } catch (IOException e) {
                this.logger.info(this.lang.entxt("CREATE_FILE_FAILED", this.resumeFile.toString(),
                        e.getMessage()));
            }
            this.pulse();
        }
        return currentFilesRun;
    }

    private long updateRunFiles(final long prevRunFiles) {
        long currentRunFiles = this.getCurrentRunFiles(prevRunFiles);
        double completed;
        // Uses maxNoOfPhases as the total file count, e.g. 30 of 120 files gives 25%. A count
        // above the total, or a total of 0 (avoiding division by zero), shows a fixed 0.9.
        if (currentRunFiles <= this.maxNoOfPhases && this.maxNoOfPhases != 0) {
            completed = (double) currentRunFiles / this.maxNoOfPhases;
        } else {
            completed = 0.9;
        }
        this.displayCompletionPercentage(completed, "COMPLETION_PERCENTAGE", 0);
        int percentage = (int) (completed * 100.0 + 0.5);
        this.state.updateProgress(percentage);
        String runFile = this.lang.txt("RUNFILE_NO", currentRunFiles, Long.toString(this.maxNoOfPhases));
        this.progress.updateProgressPercentage(this.conName, percentage, runFile);
        return currentRunFiles;
    }


    /**
     * Keeps the total from going down when the v$sql count drops. A SQLException is treated like
     * empty output, which parses as 0; unparsable text returns 0.
     */
    private long getCurrentRunFiles(final long prevRunFiles) {
        String curRunFiles;
        try {
            curRunFiles = this.executeSql.doSqlCmds(
                    Collections.singletonList(QUERYCURRENTRUNFILES),
                    this.containerName,
                    null,
                    true);
        } catch (SQLException se) {
            this.logger.info(se.getMessage(), se);
            curRunFiles = null;
        }
        final String curRunFile;

        if (curRunFiles == null || curRunFiles.isEmpty()) {
            curRunFile = "0";
            this.logger.info(this.lang.entxt("SQLPLUS_BUF") + "");
        } else {
            this.logger.info(this.lang.entxt("SQLPLUS_BUF") + curRunFiles);
            curRunFile = curRunFiles.replaceAll(Constants.NEW_LINE, "");
        }

        long retRunFiles = 0L;

        try {
            final long currentRunFiles = Long.parseLong(curRunFile);
            // Example with deltaRunFiles 0: prev 50 and current 10 give 50 + 10 - 0 = 60, and
            // delta becomes 10. Next, current 12 gives 60 + 12 - 10 = 62, and delta becomes 12.
            // Then current 5 (below delta 12) gives 62 + 5 = 67, and delta becomes 5.
            if (currentRunFiles >= prevRunFiles) {
                retRunFiles = currentRunFiles;
            } else {
                if (currentRunFiles < this.deltaRunFiles) {
                    retRunFiles = prevRunFiles + currentRunFiles;
                    this.deltaRunFiles = currentRunFiles;
                } else {
                    retRunFiles = (prevRunFiles + currentRunFiles) - this.deltaRunFiles;
                    this.deltaRunFiles = currentRunFiles;
                }
            }
        } catch (NumberFormatException e) {
            this.logger.info(this.lang.entxt("UPGRADE_NO_FORMAT_ERROR", e.getMessage()));
            retRunFiles = 0L;
        }
        return retRunFiles;
    }
}
