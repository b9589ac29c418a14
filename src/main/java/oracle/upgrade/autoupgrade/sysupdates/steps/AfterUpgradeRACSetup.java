/*
 * Runs a post-upgrade RAC step. It first opens PDBs across the cluster nodes. Then, only for the
 * standby-deploy or in-place work options with a CRS upgrade, it points srvctl at the target
 * TNS_ADMIN directory and hands the RAC configuration to RACStatic.manageRACInTarget. executeStep
 * drives the whole sequence, and each early return skips every later action, including the END log
 * line. The job id and stage come from the inherited getJob(). The three text getters supply the
 * step's messages, with the details left empty during a rolling upgrade.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.rac.SrvctlConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AfterUpgradeRACSetup extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;

    private final UpgLogger logger;

    public AfterUpgradeRACSetup(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override public void executeStep() throws AutoUpgException {
        // 1. Start Pdbs
        logger.info(lang.entxt("START"));

        // Pdbs were opened on all nodes and this is not a rolling upgrade, nothing else to do
        if (openPdbsInAllNodes() && !uc.isRacRolling())
            return;

        // In case of no standby deploy or in place upgrade, just emit a message, nothing will happen
        if (!uc.getWorkOption().isStandbyDeploy() && !uc.getWorkOption().isInPlaceUpgrade()) {
            logger.infoBoth("AURS_M3");
            return;
        }

        // If not crs upgrade, don't execute anything
        if (!uc.getRACInfo().isCrsUpgrade()) {
            logger.infoBoth("AURS_M3");
            return;
        }

        // Set up srvctl to set env var TNS_ADMIN if needed
        Optional<String> srvctlTnsAdmin = uc.getRACInfo().getTnsRac();
        // The Optional only decides whether srvctl is touched. Its own content is not passed on;
        // the value set for TNS_ADMIN is the config's target TNS_ADMIN directory.
        if (srvctlTnsAdmin.isPresent()) {
            try {
                new SrvctlConfig(uc, ExecutionEnv.getSourceEnv(uc), logger).setEnvVarsInSRVCTL(
                    ExecutionEnv.EnvVar.TNS_ADMIN.name(), uc.getTargetTnsAdminDir());
            } catch (CommonException e) {
                // The library's CommonException is wrapped in AutoUpgException so that executeStep
                // keeps its declared throws clause.
                throw AutoUpgException.convertToUpgrade(e);
            }
        }

        // Manage the RAC configuration in the target
        RACStatic.manageRACInTarget(new DispatcherHelper.DispatcherHelperBuilder()
            .db(Database.useSource(logger, uc, getJob().getStageName()))
            .uc(uc)
            .logger(logger)
            .job(getJob().getJobId())
            .build());
        logger.info(lang.entxt("END"));
    }

    /**
     * Opens every PDB of the current stage that is not already open. It returns true only when the
     * target cluster is a clusterware resource with more than one node and the PDB list is
     * non-empty. For example, two nodes with PDBs A and B give true, while a single node gives
     * false without touching any PDB. Because executeStep always calls this first, the PDB opening
     * happens even for rolling upgrades.
     */
    public boolean openPdbsInAllNodes() {
        if (uc.getTargetCluster().isClusterwareResource() && uc.getTargetCluster().getNodes().size() > 1) {
            List<String> pdbList = uc.getPdbNamesList(getJob().getStage());
            for (String pdbs : pdbList) {
                // A fresh Database handle is obtained for each PDB in the loop rather than once
                // before it.
                Database db = Database.useSmartDB(logger, uc, getJob().getStage());
                boolean isDBNotOpened = !db.isDBOpened(pdbs, false);
                if (isDBNotOpened)
                    db.openRACPDBs(pdbs, false);
            }
            return !pdbList.isEmpty();
        }
        return false;
    }

    @Override public String getMessage() {
        return lang.entxt("AURS_M2");
    }

    @Override public String getDetails() {
        // Returns an empty string during a rolling upgrade, so no detail text is shown in that
        // case.
        return uc.isRacRolling() ? "" : lang.txt("AURS_M1");
    }

    @Override public String getENDetails() {
        return uc.isRacRolling() ? "" : lang.entxt("AURS_M1");
    }
}
