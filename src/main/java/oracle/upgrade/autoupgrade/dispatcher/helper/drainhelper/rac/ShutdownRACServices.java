/*
 * Stops all services of the source database with srvctl stop service, using the source home and
 * the configured database name. Output saying a service is not running or is already stopped,
 * matched case-insensitively, is handed to process along with the UPG3100 factory. Any
 * AutoUpgException is written as a status error and sets progress to 0 but is not rethrown, so
 * action always returns normally and the caller cannot tell from it whether the stop succeeded.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3100;

public class ShutdownRACServices extends RACWork {
    
    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;
    
    public ShutdownRACServices(DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        stopServices();
    }
    
    private String listServices() throws AutoUpgException {        
        String command = sourceBin +"srvctl";
        List<String> commands = new ArrayList<>(Arrays.asList(command, "status", "service", strDB,
                        dispatcherHelper.getUc().getDbName()));        
        String services = process(commands, "", UPG3100::new, null);                    
        return services.length() > 0 ? services : "";
    }

    private void stopServices() throws AutoUpgException {
        // The two alternatives cover both wordings srvctl may use for a service that is already
        // down.
        Pattern pattern = Pattern.compile(".*is\\snot\\srunning.*|.*is\\salready\\sstopped.*", Pattern.CASE_INSENSITIVE);
        String command = sourceBin +"srvctl";
        List<String> commands =  new ArrayList<>(Arrays.asList(command, "stop", "service", strDB,
                dispatcherHelper.getUc().getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            process(commands, "", UPG3100::new, pattern);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3100.CAUSE"));                    
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3100.CAUSE")); 
        }
    }

}
