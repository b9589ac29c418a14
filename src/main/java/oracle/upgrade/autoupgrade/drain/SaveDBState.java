/*
 * Saves the database state on the source as a drain step. The constructor keeps the job, config
 * and logger, and executeStep builds a DBState from them and calls fixStateOnSource.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Save DB State
 */
public class SaveDBState extends BackBone implements DrainStep {

    private final UpgradeJob job;
    private final UpgradeConfig upgcfg;
    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();

    /**
     * @param job UpgradeJob
     * @param upgcfg UpgradeConfig
     * @param drainLogger UpgLogger
     */
    SaveDBState(UpgradeJob job, UpgradeConfig upgcfg, UpgLogger drainLogger) {
        // The BackBone job id comes from the job itself, so it matches the id given to DBState.
        super(job.getJobId());
        this.job = job;
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // A new DBState is made on each call, so nothing carries over between executions.
        DBState dbState = new DBState(job.getJobId(), upgcfg, drainLogger);
        dbState.fixStateOnSource();
    }

    @Override
    public String getMessage() {
        return lang.txt("DBS_SAVING_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        // Always empty, so a failure shows only as the AutoUpgException thrown by
        // fixStateOnSource.
        return Optional.empty();
    }
}
