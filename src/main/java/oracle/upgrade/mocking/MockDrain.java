/*
 * Runs only the drain stage for each database entry of a configuration given on the command line,
 * then offers to roll back what it did. The arguments are parsed into the shared upgrade settings.
 * Each config entry becomes a mock job in the drain stage, stored in the static jobs table of
 * AutoUpgradeMain. Parameter files are prepared and the password file and wallet copy steps run.
 * The job's context table and recorded undo actions are printed, and after the user presses Enter
 * a filesystem undo step runs for the same entry and job id.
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
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.drain.PasswordFileCopy;
import oracle.upgrade.autoupgrade.drain.WalletCopy;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoFsChanges;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class MockDrain {
    final Language lang = Language.getInstanceWithDefaultResources();

    private final String[] args;

    MockDrain(String[] args) {
        this.args = args;
    }

    /**
     * Registers the upgrade options factory on BootSettings before start hands the arguments to
     * Bootstrap.
     */
    public static void main(String[] args) throws Exception {
        BootSettings.setOptions(UpgradeOptions::newInstance);
        new MockDrain(args).start();
    }

    public void start() {


        StdUtil.println("Running Drain steps Only");
        StdUtil.println(Arrays.toString(args));
        // With no arguments only a usage line is printed, and no settings are loaded or steps run.
        if (args.length == 0) {
            StdUtil.println("java -jar autoupgrade.jar -config config.cfg -mode deploy");
            return;
        }
        Bootstrap<UpgradeSettingsGear> processor = new Bootstrap<>(new UpgradeSettingsGear());
        processor.processCLIParams(AutoUpgradeMain.getLinks(args, AutoUpgradeMain.jobsTable));
        UpgradeSettings settings = UpgradeSettings.getInstance();
        UpgLogger logger = settings.getLogger();

        // Mock job ids start here and grow by one per config entry, so three entries get 1234,
        // 1235 and 1236.
        int jobId = 1234;

        for (UpgradeConfig uc : settings.getConfigEntries()) {
            StdUtil.println("Processing drain steps for " + uc.getSID());
            // Paths are added with the current id before the post-increment below, so they use the
            // same id the new job receives.
            JmUtils.addPaths(uc, jobId, settings);
            UpgradeJob currentJob = UpgradeJob.newMockInstance(jobId++, uc.getSID());
            currentJob.setStage(Stage.DRAIN);
            currentJob.setOperation(Operation.EXECUTING);
            currentJob.setStatus(Status.RUNNING);
            currentJob.setMessage(lang.txt("JS_7"));
            currentJob.setStartTime(LocalDateTime.now());
            currentJob.pulse();

            AutoUpgradeMain.jobsTable.put(currentJob.getJobId(), currentJob);
            StdUtil.println("JobsTable size " + AutoUpgradeMain.jobsTable.size());
            StdUtil.println("Running drain actions " + currentJob);
            PFileActions pFileActions = new PFileActions(uc, logger);
            // Any exception from these calls jumps to the outer catch, which prints it and moves
            // on to the next entry without running the undo for this one.
            try {
                pFileActions.createPFiles();
                pFileActions.updatePFiles();
                pFileActions.createPFiles();
                pFileActions.removeHiddenParameters();
                List<DrainStep> steps = Arrays.asList(new PasswordFileCopy(uc, logger, currentJob.getJobId()),
                        new WalletCopy(uc, logger, currentJob.getJobId()));

                StdUtil.println("Running steps");
                // Each step catches its own CommonException, so a failed password file copy still
                // lets the wallet copy run; unchecked exceptions leave the loop and reach the
                // outer catch.
                steps.forEach(step -> {
                    try {
                        step.executeStep();
                    } catch (CommonException ex) {
                        ex.printStackTrace();
                    }
                });

                for (Map.Entry<String, String> entry : currentJob.getFullContextTable().entrySet()) {
                    StdUtil.println(entry.getKey() + "->" + entry.getValue());
                }

                System.out.println(currentJob.getUndoContainer().toString());

                // Undo actions are kept per string key, printed as an "Instance" line followed by
                // each action for that key.
                for (Map.Entry<String, List<Undoable>> e : currentJob.getUndoContainer().undoActions().entrySet()
                ) {
                    System.out.println("Instance " + e.getKey());
                    e.getValue().forEach(System.out::println);
                }
                System.out.println("[Enter] to run undo");
                // Blocks until a line is read from standard input, so the changes can be inspected
                // before they are undone.
                new Scanner(System.in).nextLine();
                UpgLogger consoleLogger = new UpgLoggerBuilder().consoleLevel(LogLevel.INFO).create();
                // The undo step gets its own console logger at INFO level but the same config
                // entry and job id that the drain steps used.
                RestoreStep restoreStep = new UndoFsChanges(uc, consoleLogger, currentJob.getJobId());
                restoreStep.runStep();
                System.out.println("Undo finished");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
