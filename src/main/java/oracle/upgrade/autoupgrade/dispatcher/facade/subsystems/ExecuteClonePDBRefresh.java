package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.clonepdb.AutoPDBRefreshOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.jobManager.kickoff.FirstExecutionFlow;
import oracle.upgrade.autoupgrade.utils.errors.UPG4016;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the REFRESHPDB stage: when a clone has a refresh rate, the job started at once, so the stage
 * waits for the start time of the configuration and refreshes those clones every refresh rate minutes
 * meanwhile; then each refreshable clone of the job gets a last refresh from its source and leaves the
 * refresh mode, so that it can be opened and upgraded as a PDB of its own.
 */
public class ExecuteClonePDBRefresh extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private volatile boolean stop = false;
    private volatile ExecuteSql sql = null;

    /**
     * @param jobId  job id
     * @param uc     configuration of the job
     * @param logger job logger
     */
    public ExecuteClonePDBRefresh(int jobId, UpgradeConfig uc, UpgLogger logger) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        sql = ExecuteSql.execFromTargetCDB(logger, uc);
        final CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getTargetCdb(), logger,
                uc.getIgnoreErrorsAry(), getJob());
        final List<ClonedDB> clonedDBs = uc.getClonedDBs();
        waitForStartTime(clonedDBs);
        int done = 0;
        for (ClonedDB clonedDB : clonedDBs) {
            if (stop) {
                throw new JobAbortRequest();
            }
            done++;
            if (clonedDB.getDbLink() == null || clonedDB.getDbLink().isCloneOnly()) {
                continue;
            }
            final String pdb = "\"" + clonedDB.getName().replace("\"", "") + "\"";
            updateMessage(lang.txt("CLONE_REFRESH_PDB", clonedDB.getName()));
            final List<String> statements = Arrays.asList(
                    "alter pluggable database " + pdb + " close immediate instances=all;",
                    "alter pluggable database " + pdb + " refresh;",
                    "alter pluggable database " + pdb + " refresh mode none;");
            try {
                final String buffer = sql.doSqlCmds(statements, "CDB$ROOT", null, true);
                // ORA-65020: the PDB is closed already
                final String relevant = buffer.replaceAll("(?m)^ORA-65020.*$", "");
                if (checkForErrors.checkBuf("CDB$ROOT", relevant).getStatus() != 0) {
                    throw new UPG4016(new IllegalStateException(buffer));
                }
            } catch (SQLException e) {
                throw new UPG4016(e);
            }
            logger.infoBoth("CLONE_REFRESH_DONE", clonedDB.getName());
            progress.updateProgressPercentage(done * 100 / clonedDBs.size());
            pulse();
        }
        progress.updateProgressStatusSuccess();
        logger.info(lang.entxt("END"));
        return true;
    }

    /**
     * Keeps the clones with a refresh rate refreshed until the start time of the configuration, counted
     * from the start of the job, which was not delayed for them.
     *
     * @param clonedDBs the clones of the job
     */
    private void waitForStartTime(List<ClonedDB> clonedDBs) {
        final LocalDateTime startTime = FirstExecutionFlow.calculateTimeRecord(uc.getStartTime(),
                getJob().getStartTime()).getDateTime();
        if (clonedDBs.stream().noneMatch(AutoPDBRefreshOrchestrator::isAutoRefreshed)
                || !startTime.isAfter(LocalDateTime.now())) {
            return;
        }
        final String time = startTime.format(DateTimeFormatter.ofPattern(Constants.DATE_FORMAT_START_TIME));
        logger.info(lang.entxt("CLONE_REFRESH_WAIT", time));
        updateMessage(lang.txt("CLONE_REFRESH_WAIT", time));
        final AutoPDBRefreshOrchestrator refresher = new AutoPDBRefreshOrchestrator(getJob().getJobId(), logger, uc);
        clonedDBs.forEach(refresher::register);
        try {
            while (!stop && LocalDateTime.now().isBefore(startTime)) {
                pulse();
                TimeUnit.MILLISECONDS.sleep(Math.min(1000, LocalDateTime.now().until(startTime, ChronoUnit.MILLIS)));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JobAbortRequest();
        } finally {
            refresher.stopNow();
        }
    }

    @Override
    public void stopNow() {
        stop = true;
        final ExecuteSql running = sql;
        if (running != null) {
            running.stopAllSql();
        }
    }
}
