package oracle.upgrade.autoupgrade.preupgrade;

import java.io.IOException;

import oracle.commons.helpers.StageUtilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Work done in the pre upgrade stage: the user's before action of the job, then the
 * parameter files the later stages use (before, during and after the upgrade).
 */
public class AutoUpgPreActions extends BackBone
{
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    private AutoUpgPreActions(UpgradeConfig uc, UpgLogger logger, int jobId)
    {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * @param uc     configuration of the job
     * @param logger job logger
     * @param jobId  job id
     * @return the pre actions of the job
     */
    public static AutoUpgPreActions newInstance(UpgradeConfig uc, UpgLogger logger, int jobId)
    {
        return new AutoUpgPreActions(uc, logger, jobId);
    }

    /**
     * Runs the pre upgrade actions
     *
     * @throws AutoUpgException if the before action or the parameter files fail
     */
    public void runPreActions() throws AutoUpgException
    {
        logger.info(lang.entxt("START"));
        try
        {
            ActionsExecutor.runBeforeAction(uc, logger);
            progress.updateProgressPercentage(50);
            StageUtilities.generatePFiles(uc, logger);
        } catch (AutoUpgException e)
        {
            throw e;
        } catch (CommonException e)
        {
            throw AutoUpgException.convertToUpgrade(e);
        } catch (IOException e)
        {
            AutoUpgException aue = new UPG0600(e, e.getLocalizedMessage());
            aue.setStatusErrorMsg(e.getLocalizedMessage());
            throw aue;
        }
        logger.info(lang.entxt("END"));
    }
}
