/*
 * Counts, through the source database, the instances of a multi-node RAC database that are open,
 * mounted or open for migration. It records a broken rule when fewer instances are running than
 * the cluster has nodes.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Before a cluster database is changed (deploy modes), every instance the clusterware knows of it must
 * be running, so that all of them are stopped and started by the job.
 */
public final class RACInstancesRunning extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;
    /**
     * Deploy mode fixed at creation; appliesTo uses it only when it is given no mode.
     */
    private final DeployMode depMode;

    private RACInstancesRunning(UpgLogger logger, DeployMode depMode) {
        this.logger = logger;
        this.depMode = depMode;
    }

    public static RACInstancesRunning newInstance(UpgLogger logger, DeployMode depMode) {
        return new RACInstancesRunning(logger, depMode);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode mode) {
        // The mode passed to the call wins, and the stored mode only stands in for a null
        // argument. If both are null, the rule does not apply.
        DeployMode runMode = mode != null ? mode : depMode;
        RACPojo cluster = uc.getSourceCluster();
        return runMode != null && runMode.isDeploy() && cluster != null && cluster.getDbType() == DBType.RAC
                && cluster.getNodes().size() > 1;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode mode) {
        clearBrokenRule();
        // One running instance is expected for each node the cluster lists.
        int expected = uc.getSourceCluster().getNodes().size();
        Optional<String> running = ValidSql.source(uc,
                "select count(*) from sys.gv_$instance where status in ('OPEN', 'MOUNTED', 'OPEN MIGRATE');", logger);
        // The answer is read only if it is all digits, so an empty or non-numeric answer passes.
        // With 3 nodes, an answer of 2 fails, while 3 or more passes.
        if (running.isPresent() && running.get().matches("\\d+") && Integer.parseInt(running.get()) < expected) {
            setBrokenRule("RIR_NOT_ALL_RUNNING", uc.getSID(), running.get(), expected);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("RIR_SUMMARY");
    }
}
