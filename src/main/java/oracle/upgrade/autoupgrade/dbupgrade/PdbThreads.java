package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.commons.pojo.UpgradeLevel;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Upgrade task of one PDB at one upgrade level, run in the pool of {@link DbUpgThreads}.
 */
public final class PdbThreads implements Callable<Integer> {

    private final Language lang = Language.getInstance();
    private final DbUpgThreads dbUpgThreads;
    private final String pdbName;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final UpgradeLevel upgradeLevel;

    /**
     * @param dbUpgThreads the upgrade running the PDBs
     * @param pdbName      the PDB
     * @param upgCfg       configuration of the job
     * @param logger       logger
     * @param upgradeLevel level of the PDB
     */
    public PdbThreads(final DbUpgThreads dbUpgThreads, final String pdbName, final UpgradeConfig upgCfg,
                      final UpgLogger logger, final UpgradeLevel upgradeLevel) {
        this.dbUpgThreads = dbUpgThreads;
        this.pdbName = pdbName;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.upgradeLevel = upgradeLevel;
    }

    @Override
    public Integer call() {
        logger.info(lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdbName));
        final int retStat = dbUpgThreads.upgradePdb(pdbName, upgradeLevel);
        logger.info(lang.entxt("LOG_THREE_VALUES", upgCfg.getDbName(), pdbName, retStat));
        return retStat;
    }

    /**
     * @return the PDB of the task
     */
    public String getPdbName() {
        return pdbName;
    }
}
