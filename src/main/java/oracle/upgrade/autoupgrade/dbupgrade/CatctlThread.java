/*
 * Runs the main catctl upgrade command for a database or one container. It first waits on
 * conflicting upgrade threads, then keeps an abort monitor running only while the command
 * executes. Afterwards it scans the numbered catctl logs for errors, then checks the autoupgrade
 * log and the abort file, each of which may change the status. It returns an int status in which 0
 * means no failure was found.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * catctl thread for the main upgrade phase
 */
public final class CatctlThread extends AbstractRunCallable {

    CatctlThread(final UpgradeJob job,
                 final UpgradeConfig upgCfg,
                 final List<String> runCommand, final String logFileName,
                 final String formattedDate,
                 final UpgLogger logger,
                 final String containerName,
                 final CheckForErrors checkForErrors,
                 final String catctlAbortFile,
                 final DbUpgUtils dbUpgUtils,
                 final String keystoreAlias) {
        super(job, upgCfg, runCommand, logFileName, formattedDate, logger, containerName,
                checkForErrors, catctlAbortFile, dbUpgUtils, keystoreAlias);
    }

    @Override
    protected int upgCallAction() {
        String upgDir = this.upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(this.upgCfg), this.logger);
        String dbName = this.upgCfg.getDbName();
        // dbNam names the sync key and monitor thread; dbNamDsp, e.g. "ORCL-PDB1", is used only in
        // messages.
        String dbNam = (this.containerName != null) ? this.containerName : dbName;
        String dbNamDsp = (this.containerName != null) ? dbName + "-" + this.containerName : dbName;

        String fileName = "";
        File file = null;
        String msgeng = "";
        String msgloc = "";

        this.logger.info(this.lang.entxt("START"));
        this.logger.info(this.lang.entxt("BEGIN")
                + this.lang.entxt("UPGRADE_THREAD"));

        // check to see if there are conflicts
        this.syncUpgThread(CatctlThread.class, "catctl_" + dbNam);

        /*
            format the name of the new autoupgrade logfile
         */
        String autoUpgradeLog = this.setUpgLogName();

        // Started before the command and stopped right after it returns, so an abort request is
        // only watched during execution.
        AbortCatctlThread abortCatctlThread = this.startAbortThread(executeProcess,
                " abort_monitor_" + dbNam);

        int retStat = this.ExecuteCommand(executeProcess, autoUpgradeLog, this.keystoreAlias);
        this.stopAbortThread(abortCatctlThread);
        // Checks logs with suffixes 0 to 7 and stops at the first missing one. For example, if
        // only the 0 and 1 logs exist, two files are checked and the loop ends at i = 2. A warning
        // is given only when the 0 log is missing.
        for (int i = 0; i < 8; ++i) {
            fileName = upgDir + Constants.FILE_SEP + this.logFileName +
                    this.dbUpgUtils.getCatctlLogFile(this.containerName,
                            dbName.toLowerCase(), false, this.formattedDate);
            fileName += Integer.toString(i) + ".log";
            file = new File(fileName);

            if (file.exists()) {
                this.logger.info(this.lang.entxt("BEGIN")
                        + this.lang.entxt("CHECKING_FILE", new Object[]{fileName}));

                CheckForErrorsStatus retErrStat = this.checkForErrors.checkFile(this.containerName, fileName);
                if (retErrStat.getStatus() == 1) {
                    msgeng = this.lang.entxt("UPGRADE_ERROR_FILE", new Object[]{fileName, dbNamDsp});
                    msgloc = this.lang.txt("UPGRADE_ERROR_FILE", new Object[]{fileName, dbNamDsp});
                    this.logger.error(msgeng, msgloc);
                }

                this.logger.info(this.lang.entxt("END")
                        + this.lang.entxt("CHECKING_FILE", new Object[]{fileName}));
                // A nonzero command status is kept; otherwise the first log whose check returns a
                // nonzero status sets it, and later logs cannot change it.
                if (retStat == 0) {
                    retStat = retErrStat.getStatus();
                }
            } else if (i == 0) {
                this.logger.warnBoth("FILE_DOES_NOT_EXIST", new Object[]{fileName});
                break;
            } else {
                break;
            }
        }

        // The autoupgrade log is checked before the abort file; each step receives the status so
        // far and may replace it.
        retStat = this.checkAutoLogForErrors(autoUpgradeLog, retStat);
        retStat = this.checkForAbortFile(retStat);

        this.logger.info(this.lang.entxt("END") + this.lang.entxt("UPGRADE_THREAD"));
        this.logger.info(this.lang.entxt("STOP"));
        return retStat;
    }
}
