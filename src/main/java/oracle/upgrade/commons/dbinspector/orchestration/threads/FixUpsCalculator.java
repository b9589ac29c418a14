package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM110;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;

/**
 * Calculates a suitable number of parallel fix-ups.
 *
 * The parallel PDB upgrade number is raised to at least 4 (or 2 for post-stage proactive fix-ups) and then limited
 * to the total number of fix-ups. The result is further limited by the free database processes.
 */
public class FixUpsCalculator<STAGE extends Enum<STAGE> & StageMethods> extends ThreadCalculator<STAGE> {
    private int allFixUps;

    private final STAGE stage;

    public FixUpsCalculator(CommonConfig config, UpgLogger logger, STAGE stage) {
        super(config, logger, stage);

         allFixUps = 1;

        this.stage = stage;
    }

    @Override
    public int getThreadCount() throws COM110 {
        int minFixUps;
        if (Utilities.isProactiveFixups(config)) {
            if (stage.isPre()) {
                minFixUps = 4;
            } else {
                minFixUps = 2;
            }
        } else {
            minFixUps = 4;
        }

        int magicNumber = PDBUpgUtils.calculateParallelPdbUpgrades(config);
        int iParallelFixUps = Math.max(magicNumber, minFixUps);
        int xParallelFixUps = Math.min(iParallelFixUps, allFixUps);

        return calParaThreadNUmber(xParallelFixUps);
    }

    public void setAllFixUps(int allFixUps) {
        this.allFixUps = allFixUps;
    }
}
