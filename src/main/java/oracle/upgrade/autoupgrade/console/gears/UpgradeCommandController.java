/*
 * Maps each ConsoleCommand to the upgrade utility's Cmd object. Each command is wired to the
 * shared state that CommandController owns (scheduler, commandPool, dispatchersTable, pools,
 * threads, history) and to the static queues and jobs table of AutoUpgradeMain. parse calls
 * getCommand once a line has matched a command pattern, and run then executes or detaches the
 * returned command. For lsj and status with "-a", the automatic refresh is started right here and
 * a Ghost is returned in place of a real command.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.Clear;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.Ghost;
import oracle.upgrade.autoupgrade.console.cmds.HWInfo;
import oracle.upgrade.autoupgrade.console.cmds.Help;
import oracle.upgrade.autoupgrade.console.cmds.Hist;
import oracle.upgrade.autoupgrade.console.cmds.Logs;
import oracle.upgrade.autoupgrade.console.cmds.Lsa;
import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.autoupgrade.console.cmds.Lsr;
import oracle.upgrade.autoupgrade.console.cmds.Meta;
import oracle.upgrade.autoupgrade.console.cmds.Stop;
import oracle.upgrade.autoupgrade.console.cmds.Tasks;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeProceed;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeRestore;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeResume;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeStart;
import oracle.upgrade.autoupgrade.console.cmds.fxlist.FxList;
import oracle.upgrade.autoupgrade.console.cmds.status.UpgradeStatus;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;

/**
 * The command controller of the upgrade utility.
 */
public final class UpgradeCommandController extends CommandController<UpgradeSettings> {

    public UpgradeCommandController(AtomicBoolean consoleBusy, UpgLogger logger, UpgradeSettings settings) {
        super(consoleBusy, logger, settings);
    }

    @Override
    public Optional<Cmd> getCommand(ConsoleCommand command, String input) {
        final Cmd cmd;
        switch (command) {
            case START:
                // Start, Stop, Resume and Proceed all receive the same dispatchersTable instance,
                // so they share one map of the running dispatchers, keyed by SID.
                cmd = new UpgradeStart(scheduler, dispatchersTable, AutoUpgradeMain.cmdQueue, logger);
                break;
            case STOP:
                cmd = new Stop<>(input, logger, dispatchersTable, AutoUpgradeMain.jobsTable, AutoUpgradeMain.abortQueue);
                break;
            case EXIT:
                // Exit and FatalExit take the same arguments. They get the pools list, which holds
                // scheduler and commandPool, and the threads list, which holds the registered
                // console threads.
                cmd = new Exit(pools, threads, logger, AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue,
                        settings, JobsReporter.getReporter());
                break;
            case FATAL_EXIT:
                cmd = new FatalExit<>(pools, threads, logger, AutoUpgradeMain.restoreQueue,
                        AutoUpgradeMain.abortQueue, settings, JobsReporter.getReporter());
                break;
            case RESUME:
                cmd = new UpgradeResume(input, dispatchersTable, scheduler, settings, logger);
                break;
            case RESTORE:
                // Restore gets commandPool, the pool that CommandController.run also uses for
                // detached commands.
                cmd = new UpgradeRestore(commandPool, input, logger);
                break;
            case LSJ:
                // This is a substring test, so any lsj line containing "-a", for example "lsj -a
                // 10", starts the refresh during getCommand. The Ghost returned is what run then
                // executes.
                if (input.contains("-a")) {
                    cmd = new Ghost();
                    Automatic.getInstance().startLsj(input);
                } else {
                    cmd = new Lsj<>(input, JobsReporter.getReporter());
                }
                break;
            case LSA:
                cmd = new Lsa(AutoUpgradeMain.abortQueue);
                break;
            case LSR:
                cmd = new Lsr(AutoUpgradeMain.restoreQueue);
                break;
            case SHOW_HISTORY:
                // Hist gets the history map and the value gIdx holds at the moment the command is
                // built.
                cmd = new Hist(history, gIdx);
                break;
            case TASKS:
                cmd = new Tasks();
                break;
            case HELP:
                cmd = new Help(ConsoleCommand.EXIT);
                break;
            case CLEAR:
                cmd = new Clear(logger);
                break;
            case LOGS:
                cmd = new Logs<>(settings, AutoUpgradeMain.jobsTable, ContextValues.all_hosts_meta_info);
                break;
            case STATUS:
                if (input.contains("-a")) {
                    cmd = new Ghost();
                    // Automatic is handed a factory rather than a command, so it can build a new
                    // UpgradeStatus from the command text it passes in on each refresh.
                    Automatic.getInstance().startStatus(input, basicCmd -> new UpgradeStatus(basicCmd, settings));
                } else {
                    cmd = new UpgradeStatus(input, settings);
                }
                break;
            case META:
                cmd = new Meta<>(JobsReporter.getReporter());
                break;
            case HWINFO:
                cmd = new HWInfo(logger);
                break;
            case PROCEED:
                cmd = new UpgradeProceed(input, logger, dispatchersTable, JobsReporter.getReporter(), scheduler);
                break;
            case FXLIST:
                cmd = new FxList(input, logger);
                break;
            default:
                // Every current enum constant has a case here. A constant added without one yields
                // an empty Optional, which the console reader reports as unknown and the queue
                // runner skips.
                cmd = null;
                break;
        }
        return Optional.ofNullable(cmd);
    }
}
