package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The smart fixup uses a {@link ProactiveExecutor} to run the fixups meant
 * to run in CDB$ROOT, serially, by executing the checks for the container CDB$ROOT.
 */
public class SmartFx extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final ProactiveExecutor proactiveExecutor;

    private SmartFx(final int jobid,
                    final UpgradeConfig uc,
                    final UpgLogger logger
    ) {
        super(jobid);
        this.logger = logger;
        final UpgradeSettings settings = UpgradeSettings.getInstance();
        final BlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
        proactiveExecutor = new ProactiveExecutor(uc, logger, queue, jobid, settings);
    }

    /**
     * Builder method.
     * @param jobid job id
     * @param uc upgrade configuration object (upg)
     * @param logger upgrade logger object
     * @return the smart fixup object
     */
    public static SmartFx newInstance(
        final int jobid,
        final UpgradeConfig uc,
        final UpgLogger logger
    ) {
        return new SmartFx(jobid, uc, logger);
    }

    /**
     * Triggers the fixups meant for CDB$ROOT, then stops the proactive executor.
     */
    public void executeFixUpsOnCdbRoot() {
        logger.info(lang.entxt("START"));
        try {
            proactiveExecutor.start();
            updateMessage(lang.txt("SM_M1", "CDB$ROOT"));
            proactiveExecutor.checksExecution("CDB$ROOT");
        } finally {
            proactiveExecutor.stopNow();
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        proactiveExecutor.stopNow();
        logger.info(lang.entxt("END"));
    }

}
