package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commons.pojo.CommonConfig;

/**
 * Helpers of the upgrade of the PDBs of a CDB.
 */
public final class PDBUpgUtils {

    /**
     * SQL processes the upgrade driver gives each PDB by default (its -N option)
     */
    private static final int PROCESSES_PER_PDB = 2;

    private PDBUpgUtils() {
    }

    /**
     * Number of PDBs handled at the same time by default: the CPUs of the database shared among
     * PDBs that each take the driver's default number of SQL processes, at least one.
     *
     * @param config configuration of the job
     * @return the number of PDBs run in parallel
     */
    public static int calculateParallelPdbUpgrades(final CommonConfig config) {
        return Math.max(1, config.getCpu().getCpuCount() / PROCESSES_PER_PDB);
    }
}
