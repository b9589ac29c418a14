package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM110;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;

/**
 * Calculates a suitable number of parallel checks.
 *
 * The parallel PDB upgrade number is capped at 64, raised to at least 8 and then limited to the total number of
 * checks to run. The result is further limited by the free database processes.
 */
public class ChecksCalculator<STAGE extends Enum<STAGE>> extends ThreadCalculator<STAGE> {
    private final int totalChecksToRun;

    public ChecksCalculator(int totalChecksToRun, CommonConfig uc, UpgLogger logger, STAGE stage) {
        super(uc, logger, stage);

        this.totalChecksToRun = totalChecksToRun;
    }

    @Override
    public int getThreadCount() throws COM110 {
        int magicNumber = PDBUpgUtils.calculateParallelPdbUpgrades(config);
        int iParallelChecks = Math.min(magicNumber, 64);
        int xParallelChecks = Math.max(iParallelChecks, 8);
        int parallelChecks = Math.min(xParallelChecks, totalChecksToRun);

        return calParaThreadNUmber(parallelChecks);
    }
}
