package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Shuts down the CRS resources for instances and services of the source
 */
public class RACConfigForUpgrade extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger; // increase readability by using an alias
    private final UpgradeConfig uc;

    /**
     *
     * @param uc
     *          UpgradeConfig
     * @param drainLogger
     *          UpgLogger
     * @param jobId
     *          integer number
     */
    public RACConfigForUpgrade(UpgradeConfig uc, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (uc.getWorkOption() == WorkOption.unplugPlug
                || !UpgradeUtilities.unplugRelocateSourceIsNonCDB(uc).orElse(true)) {
            logger.infoBoth("RCFU_M2");
            return;
        }
        if (!uc.getRACInfo().isCrsUpgrade()) {
            logger.infoBoth("RCFU_M3");
            return;
        }

        RACStatic.pfileHandler(uc, logger);
        // Early termination for rolling mode
        if (uc.isRacRolling()) {
            logger.infoBoth("RCFU_M4");
            return;
        }
        Database dbn = Database.useSource(logger, uc, getJob().getStageName());
        DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(dbn).uc(uc).logger(logger).job(getJob().getJobId()).build();
        // Shutdown RAC services: shut down the CRS resources for services, then manage the RAC configuration of the source
        RACStatic.shutdownRACServices(dispatcherHelper);
        // Manage the RAC configuration in the source
        RACStatic.manageRACInSource(dispatcherHelper);
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("RCFU_M1");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
