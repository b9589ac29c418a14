/*
 * Provides the shared base for Windows service steps run for a dispatcher job. The constructor
 * reads the configuration once into service names and ORACLE.EXE command strings for the source
 * and target homes. Subclasses implement action and can run commands through process, in the
 * environment chosen by selectDB.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.List;
import java.util.function.Function;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public abstract class WindowsWork {
    final DispatcherHelper dispatcherHelper;
    final UpgradeConfig upgcfg;
    final UpgLogger logger;
    final ExecutionEnv.SelectDB selectDB;

    final String originalServiceName;
    final String temporaryServiceName;
    final String sourceWriterSvcName;
    final String oraclePathSource;
    final String oraclePathTarget;
    final boolean isVirtualAccount;

    public WindowsWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        this.dispatcherHelper = dispatcherHelper;
        this.upgcfg = dispatcherHelper.getUc();
        this.logger = dispatcherHelper.getLogger();
        this.selectDB = selectDB;
        // Names are built from the upper-cased SID, so SID orcl gives OracleServiceORCL and
        // OracleServiceAutoUpgradeORCL; the VSS writer name uses the database name as returned,
        // without changing its case.
        this.originalServiceName = "OracleService" + upgcfg.getSID().toUpperCase();
        this.temporaryServiceName = "OracleServiceAutoUpgrade" + upgcfg.getSID().toUpperCase();
        this.sourceWriterSvcName = "OracleVssWriter" + upgcfg.getDbName();
        this.isVirtualAccount = upgcfg.isWinHomeVirtualAccount();
        // The last joined part holds ORACLE.EXE, a space and the SID, so the value is a path with
        // its argument, e.g. <source home>\bin\ORACLE.EXE orcl when the separator is a backslash.
        this.oraclePathSource = String.join(Constants.FILE_SEP, upgcfg.getSourceHome(), "bin", "ORACLE.EXE " + upgcfg.getSID());
        this.oraclePathTarget = String.join(Constants.FILE_SEP, upgcfg.getTargetHome(), "bin", "ORACLE.EXE " + upgcfg.getSID());
    }

    protected void process(List<String> runCommand, Function<String, AutoUpgException> auException) throws AutoUpgException {
        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(this.upgcfg, this.selectDB), this.logger);
        final ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, true);
        this.logger.info("Result: "+pResult.getRawOutput());
        if (pResult.wasSuccessful()) {
            return;
        } else {
            // A failed run whose output says the service has been marked for deletion is treated
            // as success; any other failure becomes the caller's exception, built from the raw
            // output.
            if (pResult.getRawOutput().contains("has been marked for deletion")) {
                return;
            }
            throw auException.apply(pResult.getRawOutput());
        }
    }

    public abstract void action() throws AutoUpgException;


}
