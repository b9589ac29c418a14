package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Drain step that shuts down the source database on Posix machines
 * (executes the Posix db work required, i.e. shutting down the source db)
 */
public class PosixWork extends BackBone implements DrainStep {

    private final UpgLogger drainLogger;

    private final Language lang = Language.getInstance();

    private final Database db;

    private String errorMessage;

    private final boolean isRacRolling;

    /**
     * @param upgcfg
     *            UpgradeConfig
     * @param drainLogger
     *            UpgLogger
     * @param jobId
     *            integer number
     */
    PosixWork(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.drainLogger = drainLogger;
        this.db = Database.useSource(drainLogger, upgcfg, Stage.DRAIN.name());
        this.isRacRolling = upgcfg.isRacRolling();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("STARTING_POSIX_DRAIN"));
        // RAC rolling: the database is not shut down here
        if (isRacRolling) { // early termination
            logger.infoBoth("RCFU_M4");
            return;
        }
        posixWork();

        drainLogger.info(lang.entxt("FINISHING_POSIX_DRAIN"));
    }

    @Override
    public String getMessage() {
        return lang.txt("DRAIN_SHUTTING_DB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    /**
     * Executes Posix work, i.e. Issues SS to shutdown db
     *
     * @throws AutoUpgException
     *             on error
     */
    private void posixWork() throws AutoUpgException {
        try {
            db.shutDownDatabase();
        } catch (AutoUpgException aEx) {
            errorMessage = lang.txt("SHUTDOWN_DB_FAILED", db, aEx.getMessage());
            throw aEx;
        }
    }
}
