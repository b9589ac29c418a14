/*
 * Turns each console command into the matching patch-specific or shared command object and hands
 * the controller's shared state to it. That state is the job table, stop and restore queues and
 * command queue from the AutoPatchMain singleton, plus the dispatcher table, command pool and
 * scheduler from the superclass. getCommand is the single lookup path and returns empty for
 * commands it does not handle. shutdownSchedulerAndWait stops the shared scheduler that START,
 * RESUME and PROCEED commands receive.
 */
package oracle.patch.console.gears;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchSettings;
import oracle.patch.console.cmds.PatchExit;
import oracle.patch.console.cmds.PatchProceed;
import oracle.patch.console.cmds.PatchRestore;
import oracle.patch.console.cmds.PatchResume;
import oracle.patch.console.cmds.PatchStart;
import oracle.patch.console.cmds.status.PatchStatus;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.Clear;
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
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public class PatchCommandController extends CommandController<PatchSettings> {

  final Map<Integer, PatchJob> jobsTable;
  final Map<Integer, TaskState> restoreQueue;
  final Map<Integer, TaskState> stopQueue;
  final BlockingQueue<String> cmdQueue;
  final Map<String, AbstractJob> dispatchersTable;
  final ScheduledExecutorService commandPool;

  final ScheduledExecutorService scheduler;

  public PatchCommandController(AtomicBoolean consoleBusy, UpgLogger logger, PatchSettings settings) {
    super(consoleBusy, logger, settings);
    // The singleton's maps and queue are assigned by reference, so stop, restore and job entries
    // made by commands are seen by the rest of the program and by later commands.
    AutoPatchMain main = AutoPatchMain.getInstance();
    this.jobsTable = main.jobsTable;
    this.stopQueue = main.stopQueue;
    this.restoreQueue = main.restoreQueue;
    this.cmdQueue = main.cmdQueue;
    // These fields shadow the superclass fields of the same names but hold the same objects, so
    // commands built here use the one dispatcher table, pool and scheduler the superclass owns.
    this.dispatchersTable = super.dispatchersTable;
    this.commandPool = super.commandPool;
    this.scheduler = super.scheduler;
  }

  @Override
  public Optional<Cmd> getCommand(ConsoleCommand command, String input) {
    Cmd cmd;
    switch (command) {
      case START: {
        cmd = new PatchStart(scheduler, dispatchersTable, cmdQueue, logger);
        break;
      }
      case STOP: {
        cmd = new Stop<>(input, logger, dispatchersTable, jobsTable, stopQueue);
        break;
      }
      case EXIT: {
        cmd = new PatchExit(pools, threads, logger, restoreQueue, stopQueue, settings,
            AutoPatchMain.getInstance().jobsReporter);
        break;
      }
      case FATAL_EXIT: {
        cmd = new FatalExit<>(pools, threads, logger, restoreQueue, stopQueue, settings,
            AutoPatchMain.getInstance().jobsReporter);
        break;
      }
      case RESUME: {
        cmd = new PatchResume(input, dispatchersTable, scheduler, settings, logger);
        break;
      }
      case RESTORE: {
        cmd = new PatchRestore(commandPool, input, logger);
        break;
      }
      case LSJ: {
        // The check is a substring match, so any input containing "-a" anywhere, for example "lsj
        // -a" or "lsj -abc", takes this branch: Automatic starts the listing and a Ghost
        // placeholder is returned in place of a direct Lsj command.
        if (input.contains("-a")) {
          cmd = new Ghost();
          Automatic.getInstance().startLsj(input);
        } else {
          cmd = new Lsj<>(input, JobsReporter.reporter);
        }
        break;
      }
      case LSA: {
        cmd = new Lsa(stopQueue);
        break;
      }
      case LSR: {
        cmd = new Lsr(this.restoreQueue);
        break;
      }
      case SHOW_HISTORY: {
        cmd = new Hist(history,gIdx);
        break;
      }      
      case TASKS: {
        cmd = new Tasks();
        break;
      }
      case HELP: {
        cmd = new Help(ConsoleCommand.EXIT);
        break;
      }
      case CLEAR: {
        cmd = new Clear(logger);
        break;
      }
      case LOGS: {
        cmd = new Logs<>(PatchSettings.getInstance(),
            (AutoPatchMain.getInstance()).jobsTable,
            PatchContext.all_hosts_meta_info);
        break;
      }
      case STATUS: {
        // Same split as LSJ; on the automatic path the lambda builds a fresh PatchStatus for each
        // command string Automatic passes in, casting the settings to PatchSettings.
        if (input.contains("-a")) {
          cmd = new Ghost();
          Automatic.getInstance()
              .startStatus(input, basicCmd -> new PatchStatus(basicCmd, (PatchSettings) this.settings));
        } else {
          cmd = new PatchStatus(input, this.settings);
        }
        break;
      }
      case META: {
        cmd = new Meta<>(JobsReporter.reporter);
        break;
      }
      case HWINFO: {
        cmd = new HWInfo(logger);
        break;
      }
      case PROCEED: {
        cmd = new PatchProceed(input, logger, dispatchersTable,
            AutoPatchMain.getInstance().jobsReporter, scheduler);
        break;
      }
      // A null command becomes Optional.empty below, which is how callers learn the command has no
      // handler in this controller.
      default: {
        cmd = null;
        break;
      }
    }
    return Optional.ofNullable(cmd);
  }

  /**
   * shutdown only stops new tasks from being accepted and lets already submitted ones finish; it
   * must come before awaitTermination, which blocks up to the timeout and returns false if tasks
   * are still running when it expires, or throws InterruptedException if the waiting thread is
   * interrupted.
   */
  boolean shutdownSchedulerAndWait(long timeout, TimeUnit unit) throws InterruptedException {
    scheduler.shutdown();
    return scheduler.awaitTermination(timeout, unit);
  }
}
