/*
 * Runs the RAC system updates as a drain step when the config marks a CRS upgrade, and otherwise
 * logs a notice and returns. When it runs, it executes the ExecuteSysUpdates action in the current
 * deployment mode. For a CDB it then restarts every container except CDB$ROOT and PDB$SEED on the
 * target database. errorMessage is fixed at null, so errors reach the caller only as
 * CommonException.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteSysUpdates;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class execute the RAC system updates.
 */
public class DrainSystemUpdates extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    /**
     * Never set, so getErrorMessage always returns an empty Optional.
     */
    private final String errorMessage = null;

    /**
     * Default constructor.
     *
     * @param uc     upgrade config
     * @param logger drain logger
     * @param jobId  job id
     */
    public DrainSystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws CommonException {
        logger.info(lang.entxt("START"));
        // With no CRS upgrade flagged, no action runs and no PDB is restarted; the step just logs
        // a notice and returns.
        if (!uc.getRACInfo().isCrsUpgrade()) {
            logger.infoBoth("RCFU_M3");
            return;
        }
        // The log path is the system-updates directory, a file separator, that directory's value,
        // and ".log".
        logger.info(lang.entxt("RAC_ENABLED_IN_DRAIN", uc.getDbName(),
                UpgradeDirectory.SYSUPDATES_DIR.getDir() + Constants.FILE_SEP + UpgradeDirectory.SYSUPDATES_DIR.val() + ".log"));

        // The deployment mode comes from the global UpgradeSettings instance rather than from the
        // upgrade config.
        AutoUpgAction newAction = new ExecuteSysUpdates(uc, logger, jobId, UpgradeSettings.getInstance().getDepMode());
        // The PDB restarts run only after this action returns; any exception from it skips them.
        newAction.executeStage();
        // Restart every PDB except the root and the seed
        if (uc.isCdb()) {
            // The target database handle is tied to the stage name of this step's job.
            Database database = Database.useTarget(logger, uc, getJob().getStageName());
            for (Container pdb : uc.getPdbList()) {
                // Names are compared exactly, so only CDB$ROOT and PDB$SEED are skipped; each
                // other container in the config's list is restarted one by one.
                if (!pdb.getName().equals("CDB$ROOT") && !pdb.getName().equals("PDB$SEED")) {
                    database.restartPdb(pdb.getName());
                }
            }
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("RAC_ENABLED_IN_DRAIN", uc.getDbName(),
                UpgradeDirectory.SYSUPDATES_DIR.getDir() + Constants.FILE_SEP + UpgradeDirectory.SYSUPDATES_DIR.val() + ".log");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
