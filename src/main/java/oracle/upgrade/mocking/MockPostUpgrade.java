/*
 * Runs only the post-upgrade filesystem steps for each database entry of a command-line
 * configuration, then lets the user undo them. Settings come from the shared Bootstrap parse, and
 * each entry becomes a mock job in the post-upgrade stage, stored in the static jobs table of
 * AutoUpgradeMain. After parameter files are created and hidden parameters removed, the Oratab,
 * Oranfstab, Listener, TnsNames, SqlNet, Odbc, LDAP, Drdaas and Mgw steps run in that order. The
 * job's context table and undo actions are printed, and pressing Enter starts a filesystem undo
 * for the same entry and job id.
 */
package oracle.upgrade.mocking;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.Bootstrap;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.LogLevel;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.boot.UpgradeOptions;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Drdaas;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.LDAP;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Listener;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Mgw;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Odbc;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oranfstab;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.SqlNet;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.TnsNames;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoFsChanges;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs only the postUpgrade actions, then offers to undo them.
 */
public class MockPostUpgrade {

    final Language lang = Language.getInstanceWithDefaultResources();

    private final String[] args;

    public static void main(String[] args) {
        // The options factory is set on BootSettings first, so it is in place when start passes
        // the arguments to Bootstrap.
        BootSettings.setOptions(UpgradeOptions::newInstance);
        new MockPostUpgrade(args).start();
    }

    private MockPostUpgrade(String[] args) {
        this.args = args;
    }

    public void start() {
        StdUtil.println("Running PostUpgrade Only WorkFLow");
        StdUtil.println(Arrays.toString(args));
        // An empty argument array prints a usage hint and returns before any settings are read.
        if (args.length == 0) {
            StdUtil.println("java -jar autoupgrade.jar -config config.cfg -mode deploy");
            return;
        }
        Bootstrap<UpgradeSettingsGear> processor = new Bootstrap<>(new UpgradeSettingsGear());
        processor.processCLIParams(AutoUpgradeMain.getLinks(args, AutoUpgradeMain.jobsTable));
        UpgradeSettings settings = UpgradeSettings.getInstance();
        UpgLogger logger = settings.getLogger();

        // Ids start at 1234 and rise by one per entry; the first entry's paths and job both use
        // 1234, the second's both use 1235.
        int jobId = 1234;

        for (UpgradeConfig uc : settings.getConfigEntries()) {
            StdUtil.println("Processing entry for " + uc.getSID());
            JmUtils.addPaths(uc, jobId, settings);
            UpgradeJob currentJob = UpgradeJob.newMockInstance(jobId++, uc.getSID());
            currentJob.setStage(Stage.POSTUPGRADE);
            // Unlike the drain runner, the job is marked as preparing rather than executing while
            // its steps run.
            currentJob.setOperation(Operation.PREPARING);
            currentJob.setStatus(Status.RUNNING);
            currentJob.setMessage(lang.txt("JS_7"));
            currentJob.setStartTime(LocalDateTime.now());
            currentJob.pulse();

            // The job goes into the same static map that was passed to getLinks when the arguments
            // were parsed, which gains one job per config entry.
            AutoUpgradeMain.jobsTable.put(currentJob.getJobId(), currentJob);
            StdUtil.println("JobsTable size " + AutoUpgradeMain.jobsTable.size());
            StdUtil.println("Running postAction " + currentJob);
            PFileActions pFileActions = new PFileActions(uc, logger);
            // An exception from the parameter file calls or from building the steps goes to the
            // outer catch, which prints it and skips the undo for this entry.
            try {
                pFileActions.createPFiles();
                pFileActions.removeHiddenParameters();
                // Oratab comes from a factory that takes the job id first, while each other step
                // takes config, logger and job id; list order is execution order.
                List<PostUpgradeStep> steps = Arrays.asList(
                        Oratab.replaceSourceWithTarget(currentJob.getJobId(),
                                uc, logger),
                        new Oranfstab(uc, logger, currentJob.getJobId()),
                        new Listener(uc, logger, currentJob.getJobId()),
                        new TnsNames(uc, logger, currentJob.getJobId()),
                        new SqlNet(uc, logger, currentJob.getJobId()),
                        new Odbc(uc, logger, currentJob.getJobId()),
                        new LDAP(uc, logger, currentJob.getJobId()),
                        new Drdaas(uc, logger, currentJob.getJobId()),
                        new Mgw(uc, logger, currentJob.getJobId()));

                StdUtil.println("Running steps");
                // A CommonException is printed and the next step still runs, so one failing file
                // does not stop the rest; an unchecked exception ends the list and skips the undo.
                steps.forEach(step -> {
                    try {
                        step.executeStep();
                    } catch (CommonException ex) {
                        ex.printStackTrace();
                    }
                });

                // Prints each key and value held in the job's context table once every step has
                // run.
                for (Map.Entry<String, String> entry : currentJob.getFullContextTable().entrySet()) {
                    StdUtil.println(entry.getKey() + "->" + entry.getValue());
                }
                System.out.println(currentJob.getUndoContainer().toString());
                for (Map.Entry<String, List<Undoable>> e : currentJob.getUndoContainer().undoActions().entrySet()
                ) {
                    System.out.println("Instance " + e.getKey());
                    e.getValue().forEach(System.out::println);
                }

                System.out.println("[Enter] to run undo");
                // Waits for a line on standard input; a new Scanner is built for each config
                // entry.
                new Scanner(System.in).nextLine();
                UpgLogger consoleLogger = new UpgLoggerBuilder().consoleLevel(LogLevel.INFO).create();
                // The undo gets its own console logger at INFO level but the same config entry and
                // job id as the post-upgrade steps.
                RestoreStep restoreStep = new UndoFsChanges(uc, consoleLogger, currentJob.getJobId());
                restoreStep.runStep();
                System.out.println("Undo finished");


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
