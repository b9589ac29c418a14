package oracle.upgrade.autoupgrade.dbupgrade.smart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbchecks.pc.ProactiveExecutor;
import oracle.upgrade.autoupgrade.dbupgrade.DatapatchRu;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgThreads;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Upgrades the PDBs of a CDB whose root is upgraded already, several at a time, and runs the post
 * upgrade checks and fixups of each PDB as soon as its upgrade ends (proactive fixups), through a
 * {@link ProactiveExecutor} fed with the PDBs upgraded.
 */
public final class SmartUpgOrchestrator extends BackBone implements Stoppable {

    private static final long WAIT_SECONDS = 5L;

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final BlockingQueue<String> upgradedPdbs = new LinkedBlockingQueue<>();
    private volatile DbUpgThreads dbUpgThreads = null;
    private volatile ProactiveExecutor proactiveExecutor = null;
    private volatile boolean stop = false;

    private SmartUpgOrchestrator(final int jobId, final UpgradeConfig uc, final UpgLogger logger) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * @param jobId  job id
     * @param uc     configuration of the job
     * @param logger logger
     * @return the orchestrator of the PDB upgrades of the job
     */
    public static SmartUpgOrchestrator newInstance(final int jobId, final UpgradeConfig uc, final UpgLogger logger) {
        return new SmartUpgOrchestrator(jobId, uc, logger);
    }

    /**
     * Upgrades the PDBs and waits for the checks and fixups of those upgraded
     *
     * @throws AutoUpgException if a PDB upgrade fails
     */
    public void executePdbUpgrades() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (stop) {
            return;
        }
        final Date todaysDate = new Date();
        final String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(todaysDate);
        final DatapatchRu datapatchRu = new DatapatchRu(uc, logger, getJob().getStage());
        new DbUpgUtils(uc, logger).checkCatctlVersion(true);

        proactiveExecutor = new ProactiveExecutor(uc, logger, upgradedPdbs, getJob().getJobId(),
                UpgradeSettings.getInstance());
        dbUpgThreads = new DbUpgThreads(uc, logger, getJob().getJobId(), datapatchRu.getExecuteProcess(),
                formattedDate, todaysDate);
        dbUpgThreads.setUpgradedContainersQueue(upgradedPdbs);
        // PDBs a previous run upgraded are not upgraded again, but still get their checks
        for (String pdb : uc.getPdbNamesList(Stage.PDBSUPG)) {
            if (dbUpgThreads.isContainerUpgraded(pdb)) {
                upgradedPdbs.offer(pdb);
            }
        }
        final int retStat;
        try {
            proactiveExecutor.start();
            retStat = dbUpgThreads.upgradePdbs();
            // The upgrades are over: the checks may take all the threads
            proactiveExecutor.turboMode();
            while (!stop && proactiveExecutor.isWorking()) {
                pulse();
                TimeUnit.SECONDS.sleep(WAIT_SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UPG1400(e, lang.txt("UPGRADE_INTERRUPT_EXCEPTION", uc.getDbName()));
        } finally {
            proactiveExecutor.stopNow();
        }
        if (retStat != 0 && !stop) {
            final String msg = uc.isRunRu() ? "PATCH_FAILED" : "UPGRADE_FAILED";
            logger.errorBoth(msg, uc.getDbName());
            throw new UPG1400(lang.txt(msg, uc.getDbName()));
        }
        progress.updateProgressStatusSuccess();
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        stop = true;
        final DbUpgThreads threads = dbUpgThreads;
        if (threads != null) {
            threads.stopNow();
        }
        final ProactiveExecutor executor = proactiveExecutor;
        if (executor != null) {
            executor.stopNow();
        }
        logger.info(lang.entxt("END"));
    }
}
