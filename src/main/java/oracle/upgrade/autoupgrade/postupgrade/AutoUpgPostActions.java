/*
 * Builds a queue of post-upgrade steps from the job configuration and runs them in insertion
 * order, logging into a postupgrade log of its own. A step that throws CommonException is logged,
 * and only the first such exception is kept while the remaining steps still run. Afterwards the
 * English and localized details of every step that ran are joined. If any step failed they are
 * logged as an error and the first exception is rethrown; otherwise they are logged as info, the
 * after action runs and progress is marked successful. The stage logger is stopped in a finally
 * block whether or not a step failed.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.DB100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.CtxFiles;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Drdaas;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Dsi;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Fips;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.LDAP;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Listener;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Mgw;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Odbc;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oranfstab;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.SqlNet;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.TnsNames;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the post upgrade steps of a job: final parameter file, database state,
 * RMAN catalog, and the move of oratab and the network files to the target home.
 * Every step runs; the first failure is rethrown at the end. Once all succeeded, the
 * user's after action of the job runs.
 */
public class AutoUpgPostActions extends BackBone
{
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgLogger postLogger;
    /**
     * prepareSteps fills the queue and runPostActions drains it; the LinkedList keeps the order in
     * which steps were added.
     */
    private final Queue<PostUpgradeStep> queue = new LinkedList<>();

    /**
     * @param uc     configuration of the job
     * @param logger job logger
     * @param jobId  job id
     */
    public AutoUpgPostActions(UpgradeConfig uc, UpgLogger logger, int jobId)
    {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        // The log goes under the POSTUPGRADE directory and shares the local and incident loggers
        // and the debug flag of the job logger; SID ORCL gives postupgrade_orcl.log.
        this.postLogger = new UpgLoggerBuilder(uc.path(UpgradeDirectory.POSTUPGRADE_DIR.name()))
                .newAppender(("postupgrade_" + uc.getSID() + ".log").toLowerCase())
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();
    }

    /**
     * Puts the steps this job needs in the queue
     */
    private void prepareSteps()
    {
        final int jobId = getJob().getJobId();
        final WorkOption workOption = uc.getWorkOption();
        final boolean standby = workOption.isStandbyDeploy();

        // Patching in normal mode creates the final spfile during drain already
        if (!uc.isPatchingInNormalMode() && !workOption.isPlugOperation() && !standby)
        {
            // The spfile block is skipped for normal-mode patching, plug operations and standby
            // deploys. The compatible update, when requested, is queued before the spfile is
            // created.
            if (uc.isRaiseCompatible())
            {
                queue.add(new UpdateCompatibleAfterPfile(uc, postLogger, jobId));
            }
            queue.add(new CreateFinalSpfile(uc, postLogger, jobId));
            // The spfile step leaves the database down; the steps after it need it open
            queue.add(new StartWithFinalSpfile());
        }

        // The state saved in drain is set back on the target
        if (workOption != WorkOption.sameverpdb && workOption != WorkOption.unplugRelocate && !standby)
        {
            // Skipped for sameverpdb, unplugRelocate and standby deploys.
            queue.add(new DBState(jobId, uc, postLogger));
        }

        final String rmanCatalog = uc.getRmanCatalogConnectString();
        // The catalog step needs a connect string that is non-null, non-empty and not N/A in any
        // case, and it is skipped for standby.
        if (rmanCatalog != null && !rmanCatalog.isEmpty() && !rmanCatalog.equalsIgnoreCase("N/A") && !standby)
        {
            queue.add(new UpgradeRmanCatalog(uc, postLogger, getJob()));
        }

        // Files only move when the database moves to another home
        if (!uc.getSourceHome().equals(uc.getTargetHome()))
        {
            // The home comparison is a case-sensitive string equality. For a plug operation only
            // the source oratab entry is removed; otherwise the entry is replaced and each network
            // and configuration file step is queued.
            if (workOption.isPlugOperation())
            {
                queue.add(Oratab.removeSourceEntry(jobId, uc, postLogger));
            }
            else
            {
                queue.add(Oratab.replaceSourceWithTarget(jobId, uc, postLogger));
                queue.add(new Oranfstab(uc, postLogger, jobId));
                queue.add(new Listener(uc, postLogger, jobId));
                queue.add(new TnsNames(uc, postLogger, jobId));
                queue.add(new SqlNet(uc, postLogger, jobId));
                queue.add(new Odbc(uc, postLogger, jobId));
                queue.add(new LDAP(uc, postLogger, jobId));
                queue.add(new Fips(uc, postLogger, jobId));
                queue.add(new Dsi(uc, postLogger, jobId));
                queue.add(new Drdaas(uc, postLogger, jobId));
                queue.add(new Mgw(uc, postLogger, jobId));
                queue.add(new CtxFiles(uc, postLogger, jobId));
            }
        }
    }

    /**
     * Runs all the post upgrade steps
     *
     * @throws CommonException the first failure of a step
     */
    public void runPostActions() throws CommonException
    {
        // Progress shows 1% before any step is prepared.
        progress.updateProgressPercentage(1);

        prepareSteps();
        postLogger.info(lang.entxt("START"));

        // The total is fixed before the loop because removing steps shrinks the queue.
        final int totalSteps = queue.size();
        final List<PostUpgradeStep> done = new ArrayList<>();
        CommonException firstException = null;
        int index = 1;
        try
        {
            while (!queue.isEmpty())
            {
                final PostUpgradeStep step = queue.remove();
                // The step is recorded before it runs, so failed steps also appear in the summary.
                done.add(step);
                final String stepName = UpgradeUtilities.getClassName(step.getClass());
                postLogger.info(lang.entxt("AUSU_M2", index, totalSteps, stepName));
                try
                {
                    updateMessage(step.getMessage());
                    step.executeStep();
                    postLogger.info(step.getENDetails(), step.getDetails());
                } catch (CommonException e)
                {
                    // Only CommonException is caught here; any other exception leaves the loop at
                    // once, though the finally block still stops the logger.
                    postLogger.error(e.getMessage(), e);
                    if (firstException == null)
                    {
                        firstException = e;
                    }
                }
                // Integer percentage after each step; with 3 steps this gives 33, 66 and 100.
                progress.updateProgressPercentage(index * 100 / Math.max(totalSteps, 1));
                index++;
            }

            final StringBuilder en = new StringBuilder();
            final StringBuilder local = new StringBuilder();
            for (PostUpgradeStep step : done)
            {
                en.append(step.getENDetails()).append(Constants.NEW_LINE);
                local.append(step.getDetails()).append(Constants.NEW_LINE);
            }
            // On failure, the after action and the success status are skipped.
            if (firstException != null)
            {
                logger.error(en.toString(), local.toString());
                throw firstException;
            }
            logger.info(en.toString(), local.toString());
            ActionsExecutor.runAfterAction(uc, logger);
            this.progress.updateProgressStatusSuccess();
        } finally
        {
            // Runs even when a step exception is rethrown, so the STOP line is always written and
            // the stage logger is always closed.
            postLogger.info(lang.entxt("STOP"));
            postLogger.stopStageLogger();
        }
    }

    /**
     * Starts the database in normal mode with the final spfile the step before made
     */
    private final class StartWithFinalSpfile implements PostUpgradeStep
    {
        /**
         * Stays PENDING until the step runs; it is set to FAILURE first so that a throw leaves
         * FAILURE in the details.
         */
        private PostActions.PostStatus status = PostActions.PostStatus.PENDING;

        @Override
        public void executeStep() throws CommonException
        {
            status = PostActions.PostStatus.FAILURE;
            // A non-zero result from the normal open of the target means the start failed and
            // raises DB100 for the database name.
            if (Database.useTarget(postLogger, uc, Stage.POSTUPGRADE.name()).dbOpenNormal(null) != 0)
            {
                throw new DB100(uc.getDbName(), "startup");
            }
            status = PostActions.PostStatus.SUCCESS;
        }

        @Override
        public String getMessage()
        {
            return lang.txt("RESTARTING_DB");
        }

        @Override
        public String getDetails()
        {
            // getDetails gives the localized text, while getENDetails below gives the English
            // text.
            return lang.txt("RESTARTING_DB") + ": " + lang.txt(status.name());
        }

        @Override
        public String getENDetails()
        {
            return lang.entxt("RESTARTING_DB") + ": " + lang.entxt(status.name());
        }
    }
}
