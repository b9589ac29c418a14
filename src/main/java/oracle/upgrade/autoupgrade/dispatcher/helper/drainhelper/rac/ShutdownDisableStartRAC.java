/*
 * Takes the source RAC database out of service before the upgrade. It stops and disables the
 * database with the source home's srvctl, removes spfile entries from the during-upgrade pfile
 * and, unless this is an RU run or a standby deploy, restarts the database on the current node. A
 * disable failure is only recorded, while a failed pfile edit or restart aborts the action. The
 * public stop and disable methods run the same single steps for callers that need just one of
 * them.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commons.io.pfile.PFileManager;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3103;
import oracle.upgrade.autoupgrade.utils.errors.UPG3104;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Stops and disables the source RAC database, then restarts the current node.
 */
public class ShutdownDisableStartRAC extends RACWork {
    private final DispatcherHelper dispatcherHelper;
    public ShutdownDisableStartRAC(DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        String command = sourceBin + "srvctl";
        stopRacSource(command);
        disableRac(command);
        try {
            // Any exception from the pfile edit, not only AutoUpgException, sets progress to 0 and
            // is replaced by a UPG3104 carrying the localized cause; the original exception is not
            // attached to it.
            removeSpfileParameter();
        } catch (Exception e) {
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3104.CAUSE")); 
            throw ((UPG3104) new UPG3104().setStatusErrorMsg(lang.entxt("UPG3104.CAUSE"))); 
        }
        // RU runs and standby deploys skip the restart on this node, so the source stays stopped
        // and disabled after this action.
        if (!dispatcherHelper.getUc().isRunRu() && !dispatcherHelper.getUc().getWorkOption().isStandbyDeploy()) {
            startCurrentNode();
        }
        // Reached only when every earlier step returned normally; a failed pfile edit or restart
        // leaves RAC_STOPPED_SOURCE unrecorded in the job context.
        addJobContext(RollBackList.RAC_STOPPED_SOURCE.name(), "BigB");
        
    }
    
    public void stopSourceRac() throws AutoUpgException {
        stopRacSource(sourceBin + "srvctl");
    }
    
    public void stopTargetRac() throws AutoUpgException {
        stopRacTarget(targetBin + "srvctl");
    }

    public void disableSourceRac() {
        disableRac(sourceBin + "srvctl");
    }

    /**
     * Runs srvctl disable database for the configured database name. A failing command is caught
     * here: the status error is written with a new UPG3103 and the method returns normally, so
     * action goes on to the pfile step.
     */
    private void disableRac(String command) {
        logger.info(lang.entxt("START")); //$NON-NLS-1$
        try {
            List<String> commands = new ArrayList<>(Arrays.asList(command, "disable", "database", strDB,
                            dispatcherHelper.getUc().getDbName()));            
            logger.info(lang.entxt("RAC_COMMAND", commands)); //$NON-NLS-1$
            racProgressHelper.updateRACProgress(1, lang.entxt("DISABLE_RAC")); //$NON-NLS-1$
            // Case-insensitive match for srvctl output saying the database is already disabled; it
            // is handed to process together with the UPG3103 factory.
            Pattern alreadyDisabledPattern = Pattern.compile(".*is\\salready\\sdisabled.*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
            logger.info(lang.entxt("RAC_COMMAND", process(commands, "", UPG3103::new, alreadyDisabledPattern))); //$NON-NLS-1$
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(new UPG3103(), lang.entxt("UPG3103.CAUSE"));
        }
        logger.info(lang.entxt("END")); //$NON-NLS-1$
    }
    
    private void startCurrentNode() throws AutoUpgException {
        try {
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("RAC_COMMAND", "restart"));
            racProgressHelper.updateRACProgress(1, lang.entxt("RESTART_RAC"));
            dispatcherHelper.getDb().restartDB(Stage.PREUPGRADE);
            logger.info(lang.entxt("STOP"));
            return;
        } catch (AutoUpgException exc) {
            logger.error(lang.entxt("RAC_COMMAND_ERROR", exc.getMessage()), exc);
            racProgressHelper.writeStatusError(exc, lang.entxt("RAC_COMMAND_ERROR", exc.getMessage()));                   
            racProgressHelper.updateRACProgress(0, lang.entxt("RAC_COMMAND_ERROR")); //$NON-NLS-1$                        
            // The same exception is rethrown after status and progress are updated, so action
            // stops before it records the rollback context.
            throw exc;
        }
    }
    
    private void removeSpfileParameter() throws Exception {
        logger.info(lang.entxt("REMOVE_SPFILE")); //$NON-NLS-1$
        racProgressHelper.updateRACProgress(1, lang.entxt("REMOVE_SPFILE")); //$NON-NLS-1$
        File duringUpgradePfile = new File(PFileLocation.getDuringPFileLocation(this.dispatcherHelper.getUc()));
        // With no during-upgrade pfile there is nothing to clean, so the step ends without error.
        if (!duringUpgradePfile.exists()) {
            return;
        }
        PFileManager pfm = PFileManager.newSmartInstance(duringUpgradePfile,logger);
        pfm.removeAllParametersThatLookLike("spfile");
    }

}
