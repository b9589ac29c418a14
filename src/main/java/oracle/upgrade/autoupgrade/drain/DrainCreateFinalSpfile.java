/*
 * Runs the post-upgrade CreateFinalSpfile step as a drain step, logging start and end around it
 * and naming the database in the message. Each executeStep builds a new delegate and runs it, and
 * its CommonException passes straight to the caller. errorMessage is fixed at null, so
 * getErrorMessage always returns an empty Optional.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.CreateFinalSpfile;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class Create the final Spfile.
 */
public class DrainCreateFinalSpfile extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final String errorMessage = null;
    /**
     * Created anew on every executeStep call.
     */
    private PostUpgradeStep postUpgradeStep;

    /**
     * Default constructor.
     *
     * @param uc     upgrade config
     * @param logger drain logger
     * @param jobId  job id
     */
    public DrainCreateFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws CommonException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CREATE_FINAL_SPFILE_IN_DRAIN", uc.getDbName()));
        // Gets the same config, logger and job id, so the delegate logs into the drain log under
        // this job.
        postUpgradeStep = new CreateFinalSpfile(uc, logger, this.jobId);
        postUpgradeStep.executeStep();
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        // Built from the same text key as the log line in executeStep, so the step message and the
        // log entry read the same.
        return lang.txt("CREATE_FINAL_SPFILE_IN_DRAIN", uc.getDbName());
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
