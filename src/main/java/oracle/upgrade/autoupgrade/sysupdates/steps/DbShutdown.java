/*
 * Shuts the database down as a post-upgrade step and records the outcome so the detail texts can
 * report it. shutdownStatus starts as PENDING and moves to SUCCESS or FAILURE in executeStep.
 * getDetails and getENDetails read it afterwards, so calling them before the step has run reports
 * PENDING.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Shutting down database step
 */
public class DbShutdown implements PostUpgradeStep {

    private final UpgradeConfig uc;

    private final Stage stage;

    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    private PostActions.PostStatus shutdownStatus = PostActions.PostStatus.PENDING;

    /**
     * Set only together with the FAILURE status, so the details methods read it only when it holds
     * the caught exception.
     */
    private Exception shutdownException;

    public DbShutdown(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
        this.uc = uc;
        this.stage = job.getStage();
        this.logger = logger;
    }

    @Override public void executeStep() throws AutoUpgException {
        try {
            Database.useSmartDB(logger, uc, stage).shutDownDatabase();
            shutdownStatus = PostActions.PostStatus.SUCCESS;
        } catch (AutoUpgException e) {
            shutdownStatus = PostActions.PostStatus.FAILURE;
            shutdownException = e;
            throw e;
        }
    }

    @Override public String getMessage() {
        return lang.txt("DB_SHUTDOWN_MSG");
    }

    @Override public String getDetails() {
        String details;
        // The failure template carries the exception text as an extra argument; SUCCESS and
        // PENDING use the template without it.
        if (shutdownStatus == PostActions.PostStatus.FAILURE)
            details = lang.txt("DB_SHUTDOWN_STATUS_DETAILS", uc.getDbName(), lang.txt(shutdownStatus.name()),
                shutdownException.toString());
        else
            details = lang.txt("DB_SHUTDOWN_STATUS_DETAILS_NONE", uc.getDbName(), lang.txt(shutdownStatus.name()));
        return details;
    }

    @Override public String getENDetails() {
        String details;
        if (shutdownStatus == PostActions.PostStatus.FAILURE)
            details = lang.entxt("DB_SHUTDOWN_STATUS_DETAILS", uc.getDbName(), lang.entxt(shutdownStatus.name()),
                shutdownException.toString());
        else
            details = lang.entxt("DB_SHUTDOWN_STATUS_DETAILS_NONE", uc.getDbName(),
                lang.entxt(shutdownStatus.name()));
        return details;
    }
}
