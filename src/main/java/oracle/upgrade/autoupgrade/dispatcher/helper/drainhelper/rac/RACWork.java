/*
 * Runs srvctl commands for a clustered database, either through process (the environment given to
 * the constructor) or through processDowngrade (always SOURCE), and turns their output into start,
 * stop, status and PDB-service decisions. Subclasses implement action() and call the protected
 * start and stop wrappers. Those wrappers all go through processStartStopWithMode, which issues
 * one srvctl start or stop database command and retries it about every 60 seconds, reading
 * getStatusRac through the two line patterns until every instance is up or down. A separate
 * rolling path restarts instances one at a time; in wait mode it drains services first and blocks
 * until the job's wait_signal context reads RELEASED. Progress and errors go to a
 * RACProgressHelper keyed by the job id, and the constructor fixes the version-dependent flag
 * spellings once.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3102;
import oracle.upgrade.autoupgrade.utils.errors.UPG3105;
import oracle.upgrade.autoupgrade.utils.errors.UPG3106;
import oracle.upgrade.autoupgrade.utils.errors.UPG3119;
import oracle.upgrade.autoupgrade.utils.errors.UPG3120;
import oracle.upgrade.autoupgrade.utils.errors.UPG3121;
import oracle.upgrade.autoupgrade.utils.errors.UPG4010;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PdbOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Dispatcher Backbone for RAC work.
 * This class takes care of executing the srvctl commands and handling the errors
 */
public abstract class RACWork extends BackBone {
    /**
     * RAC status pattern is running
     */
    public static final Pattern isRunningPattern = Pattern.compile("^(?!\\[).*\\bis running\\b.*$", Pattern.MULTILINE);
    /**
     * RAC status pattern is not running
     */
    public static final Pattern isNotRunningPattern = Pattern.compile("^(?!\\[).*\\bis not running\\b.*$", Pattern.MULTILINE);
    /**
     * Chooses the environment that process() passes to ProcExecutor; the processDowngrade variants
     * ignore this field and pass SOURCE instead.
     */
    ExecutionEnv.SelectDB executionEnv;
    /**
     * reference to translations
     */
    final Language lang = Language.getInstance();
    /**
     * source home
     */
    final String sourceHome;
    /**
     * target home
     */
    final String targetHome;
    /**
     * standard bin folder ref
     */
    final String bin = "bin";
    /**
     * separator for / or \
     */
    final String fileSeparator = File.separator;
    /**
     * bin source
     */
    final String sourceBin;
    /**
     * bin target
     */
    final String targetBin;
    /**
     * reference to logger
     */
    final UpgLogger logger;
    /**
     * -d or -db
     */
    final String strDB;
    /**
     * -f or -force
     */
    final String force;
    /**
     * srvctl
     */
    final String srvctl ="srvctl";
    /**
     * database
     */
    final String database ="database";
    /**
     * memory reference to upgrade config
     */
    final UpgradeConfig upgradeConfig;
    /**
     * -p for 11.2.0.4, -spfile otherwise
     */
    final String modeSpfile;
    /**
     * RAC progress helper
     */
    final RACProgressHelper racProgressHelper;
    /**
     * Dispatcher helper
     */
    private final DispatcherHelper dispatcherHelper;

    /**
     * Simple constructor
     *
     * @param dispatcherHelper      Used by the backbone to handle the UI and log
     * @param executionEnv Enum to know if the execution is on the source or the target
     */
    public RACWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB executionEnv) {
        // The job id is handed to BackBone, so getJob() in every method below refers to that job.
        super(dispatcherHelper.getJobId());
        this.dispatcherHelper = dispatcherHelper;
        this.executionEnv = executionEnv;
        // Flag spellings follow the source release: a version string starting with "11" gets the
        // short forms -d and -f, and any other gets -db and -force. Every srvctl command list
        // built here reuses these two fields.
        strDB = dispatcherHelper.getUc().getSourceVersion().startsWith("11") ? "-d" : "-db";
        force = dispatcherHelper.getUc().getSourceVersion().startsWith("11") ? "-f" : "-force";
        this.upgradeConfig = dispatcherHelper.getUc();
        this.sourceHome = dispatcherHelper.getUc().getSourceHome();
        this.targetHome = dispatcherHelper.getUc().getTargetHome();
        // Both bin paths end with the separator: home /h with separator / gives /h/bin/, so a
        // caller can append a program name directly.
        this.sourceBin = sourceHome + fileSeparator + bin + fileSeparator;
        this.targetBin = targetHome + fileSeparator + bin + fileSeparator;
        logger = dispatcherHelper.getLogger();
        // The source version and V11204 are both put in zero-dot form before cmpVersions compares
        // them. Only an exact match (result 0) selects -p, so other releases starting with 11
        // still get -spfile.
        String src0Dots = UpgradeUtilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        if (UpgradeUtilities.cmpVersions(src0Dots, Version.V11204.to0DotVal()) == 0) {
            modeSpfile = "-p";
        } else {
            modeSpfile = "-spfile";
        }
        // Progress is tracked per job id, and every method below writes its progress and error
        // status through this helper.
        racProgressHelper = new RACProgressHelper(this.getJob().getJobId());
    }

    /**
     * Calls the static method from ProcExecutor
     *
     * @param runCommand     array of strings as commands to run
     * @param token          token to send to the process
     * @param error          Function to return an AutoUpgException if the process fails
     * @param ignorePattern  Pattern to ignore, in case of failure, some return values do not mean a fail
     *
     * @return the string with the output of the process
     * @throws AutoUpgException if the command fails
     * @see ProcExecutor
     */
    // Call process to execute the command
    protected String process(final List<String> runCommand, final String token, Function<String, AutoUpgException> error, Pattern ignorePattern) throws AutoUpgException {
        // Delegates to ProcExecutor with the execution environment given to the constructor; error
        // builds the exception thrown on failure.
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, this.executionEnv);
    }
    /**
     * Same call, but always with SOURCE whatever executionEnv holds; the helpers below pick this
     * variant when runOnTarget is false.
     */
    protected String processDowngrade(final List<String> runCommand, final String token, Function<String, AutoUpgException> error, Pattern ignorePattern) throws AutoUpgException {
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, ExecutionEnv.SelectDB.SOURCE);
    }

    /**
     * Overload that also forwards suppressWarningOnError; the start/stop retry loop and the
     * rolling-restart commands pass true.
     */
    protected String process(final List<String> runCommand, final String token, Function<String, AutoUpgException> error, Pattern ignorePattern, boolean suppressWarningOnError) throws AutoUpgException {
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, this.executionEnv, suppressWarningOnError);
    }
    protected String processDowngrade(final List<String> runCommand, final String token, Function<String, AutoUpgException> error, Pattern ignorePattern, boolean suppressWarningOnError) throws AutoUpgException {
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, ExecutionEnv.SelectDB.SOURCE, suppressWarningOnError);
    }

    /**
     * Source-side PDB startup: SQL goes through Database.useSource and srvctl status goes through
     * processDowngrade.
     */
    protected void startPDBsSource(String command) {
        startPDBs(command, false);
    }

    /**
     * Target-side PDB startup: SQL goes through Database.useTarget and srvctl status goes through
     * process.
     */
    protected void startPDBsTarget(String command) {
        startPDBs(command, true);
    }

    /**
     * Returns at once for a non-CDB. For a CDB it acts only in stage SYSUPDATES or GRPRESTORE, and
     * every other stage just logs START. The target path reads the PDB list for stage SYSUPDATES
     * and the source path reads it for GRPRESTORE.
     */
    private void startPDBs(String command, boolean runOnTarget) {
        logger.info(lang.entxt("START"));
        if (!dispatcherHelper.getUc().isCdb()) {
            return;
        }
        if (this.getJob().getStage() == Stage.SYSUPDATES || this.getJob().getStage() == Stage.GRPRESTORE) {
            logger.info(lang.entxt("START_RAC_PDB"));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_PDB"));
            List<String> pdbs = runOnTarget ? dispatcherHelper.getUc().getPdbNamesList(Stage.SYSUPDATES) : dispatcherHelper.getUc().getPdbNamesList(Stage.GRPRESTORE);
            // PDB$SEED is skipped. Each other PDB is opened and then has its services started, and
            // the PDBs run concurrently on the common fork-join pool, so no PDB may rely on
            // another being handled first. Each per-PDB method records its own checked failures as
            // an error status, so one failing PDB does not stop the others.
            pdbs.parallelStream()
                .filter(pdb -> !pdb.equals("PDB$SEED"))
                .forEach(pdb -> {
                    openPDBs(pdb, runOnTarget);
                    startPDBServices(command, pdb, runOnTarget);
                });
            logger.info(lang.entxt("RAC_COMMAND", "PDBs started"));
            racProgressHelper.writeStatusSuccess(lang.entxt("RAC_COMMAND", "PDBs started"));
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Reads the open mode of every PDB from the CDB and calls sqlOpenPDB unless this PDB is
     * READ_WRITE. A name missing from the map yields null, which is not READ_WRITE, so an open is
     * attempted. A SQLException becomes an error status and is not rethrown.
     */
    protected void openPDBs(String pdbName, boolean runOnTarget) {
        logger.info(lang.entxt("START"));
        try {
            Map<String, PdbOpenMode> pdbStatus = runOnTarget ?
                Database.useTarget(logger, upgradeConfig, this.getJob().getStage().name()).getPdbStatusFromCDB() :
                Database.useSource(logger, upgradeConfig, this.getJob().getStage().name()).getPdbStatusFromCDB();
            if (pdbStatus.get(pdbName) != PdbOpenMode.READ_WRITE) {
                sqlOpenPDB(pdbName, runOnTarget);
            }
        } catch (SQLException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG4010.CAUSE"));
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Only a false status starts the services. Both true and null (no services, unrecognised
     * output or a failed status command) leave them as they are.
     */
    protected void startPDBServices(String command, String pdbName, boolean runOnTarget) {
        logger.info(lang.entxt("START"));
        Boolean bIsServiceAlive = isPDBServiceAlive(command, pdbName, runOnTarget);
        if (bIsServiceAlive != null && !bIsServiceAlive) {
            startPDBService(command, pdbName, runOnTarget);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Runs srvctl status service for one PDB and classifies the output by substring.
     */
    protected Boolean isPDBServiceAlive(String command, String pdbName, boolean runOnTarget) {
        logger.info(lang.entxt("START"));
        List<String> commands = new ArrayList<>(Arrays.asList(command, "status", "service", strDB, dispatcherHelper.getUc().getDbName(), "-pdb", pdbName, "-force", "-verbose"));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_PDB"));
            String result = runOnTarget ? process(commands, "", UPG3106::new, null) :
                processDowngrade(commands, "", UPG3106::new, null);
            // The order of the checks matters. Output where one service is running and another is
            // not contains "not running", so it yields false and the services get started. "is not
            // running" does not contain "is running", so a stopped-only output never reaches the
            // true branch.
            if (result.contains("not running")) {
                return false;
            } else if (result.contains("is running")) {
                return true;
            } else if (result.contains("does not have services")) {
                return null; // in case the PDB does not have services
            }
        } catch (AutoUpgException e) {
            // PDB is not open or already started
            // There are no services
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3106.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3106.CAUSE"));
        }
        logger.info(lang.entxt("END"));
        // Reached only when the output matched none of the three phrases or the command failed;
        // startPDBServices treats this null as "do nothing".
        return null;
    }

    /**
     * Runs srvctl start service for the PDB with -role, passing the case-insensitive pattern to
     * ProcExecutor as the ignore pattern.
     */
    protected void startPDBService(String command, String pdbName, boolean runOnTarget) {
        logger.info(lang.entxt("START"));
        Pattern pattern = Pattern.compile(".*\\salready\\sbeen\\.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(command, "start", "service", strDB, dispatcherHelper.getUc().getDbName(), "-pdb", pdbName, "-role"));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_PDB"));
            process(commands, "", UPG3106::new, pattern);
            // On success the RAC_IN_TARGET rollback name is recorded in the job context. A failure
            // only writes an error status and progress 0, and nothing is rethrown.
            addJobContext(RollBackList.RAC_IN_TARGET.name(), "YEAH!");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3106.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3106.CAUSE"));

        }
        logger.info(lang.entxt("END"));
    }

    /**
     * openRACPDBs is called with false for the chosen side. A nonzero status writes UPG4010 as an
     * error and returns false; 0 returns true. openPDBs does not look at the result.
     */
    protected boolean sqlOpenPDB(String pdbName, boolean runOnTarget) {
        logger.info(lang.entxt("START"));
        int stat = runOnTarget? Database.useTarget(logger, upgradeConfig, this.getJob().getStage().name()).openRACPDBs(pdbName, false) :
            Database.useSource(logger, upgradeConfig, this.getJob().getStage().name()).openRACPDBs(pdbName, false);
        if (stat != 0) {
            racProgressHelper.writeStatusError(new UPG4010(), lang.entxt("UPG4010.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG4010.CAUSE"));
            return false;
        }
        logger.info(lang.entxt("END"));
        return true;
    }

/**
 * Stop RAC based on command
 * command = srvctl or directly calling command
 *
     * @param srvctlLocation the srvctl location
*/
    protected void stopRacSource(String srvctlLocation) throws AutoUpgException {
        // Stops the whole database from the source side, retried until status shows no instance
        // running; stops never pass an open mode.
        processStartStopWithMode(srvctlLocation, false, OpenModeSrvctl.NONE, false);
    }

    /**
     * Target-side stop. processStartStopWithMode also calls these stop wrappers itself when a
     * start reports CLSN00107.
     */
    protected void stopRacTarget(String srvctlLocation) throws AutoUpgException {
        processStartStopWithMode(srvctlLocation, false, OpenModeSrvctl.NONE, true);
    }


/**
 * Start RAC based on command
 * command = srvctl or directly calling command
 *
     * @param srvctlLocation the srvctl location
*/
protected void startRacSource(String srvctlLocation) throws AutoUpgException {
    // Plain start with no -o option on the source side; the single-node SQL shutdown in
    // processStartStopWithMode applies here too.
    processStartStopWithMode(srvctlLocation, true, OpenModeSrvctl.NONE, false);
}

    /**
     * Target-side plain start with the same retry and single-node shutdown behaviour.
     */
    protected void startRacTarget(String srvctlLocation) throws AutoUpgException {
        processStartStopWithMode(srvctlLocation, true, OpenModeSrvctl.NONE, true);
    }

/**
 * Adds -o with OpenModeSrvctl.MOUNT's mode string, so the instances come up mounted rather than in
 * the default mode.
 */
protected void startRacMountSource(String srvctlLocation) throws AutoUpgException {
    processStartStopWithMode(srvctlLocation, true, OpenModeSrvctl.MOUNT, false);
}

    protected void startRacMountTarget(String srvctlLocation) throws AutoUpgException {
        processStartStopWithMode(srvctlLocation, true, OpenModeSrvctl.MOUNT, true);
    }

    /**
     * Rolling restart: each instance is stopped and started in turn while the others keep running.
     * Any stop, drain or start failure throws and leaves the remaining instances untouched.
     */
    protected void stopStartRACInstancesOneByOne(String srvctlTargetLocation) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        racProgressHelper.updateRACProgress(1, lang.entxt("RESTART_RAC_INSTANCES"));
        updateMessage(lang.txt("RESTART_RAC_INSTANCES"));

        List<Instance> nodes = dispatcherHelper.getUc().getRACInfo().getNodes();
        String dbName = dispatcherHelper.getUc().getDbName();

        // Sorting a copy leaves the list returned by getNodes in its order. Names compare
        // case-insensitively with nulls last, so DB2, db1, null becomes db1, DB2, null.
        List<Instance> nodesByInst = new ArrayList<>(nodes);
        nodesByInst.sort(Comparator.comparing(Instance::getInstanceName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

        final int totalNodes = nodesByInst.size();
        int currentNodeIndex = 0;

        logger.info(lang.entxt("LOG_ONE_VALUE", totalNodes));

        // The drain setting is re-read on every iteration. Each instance goes through: stop (with
        // draining and a user wait in wait mode), a 60 s pause, start, and another 60 s pause.
        for (Instance node : nodesByInst) {
            final String inst = node.getInstanceName();
            final String nodeName = node.getHostName();
            Optional<String> drainOpt = upgradeConfig.getDrainTimeOut();
            logger.info(lang.entxt("LOG_TWO_VALUES", inst, nodeName));

            // In wait mode the services are drained first and wait_signal is set to WAITING. The
            // loop then blocks until it reads RELEASED, and the instance is stopped with a forced
            // drain timeout of 0.
            if (isWaitDrainMode(drainOpt.orElse(null))) {
                drainServicesWaitTransactional(srvctlTargetLocation, dbName, inst);
                ((UpgradeJob) getJob()).addJobContext((ContextValues) ContextMapper.getCommonContext(ContextMapper.CommonContext.wait_signal), "WAITING");
                updateMessage(lang.txt("CONSOLE_PROCEED_CONTINUE", getJob().getJobId()));
                waitForContinue();
                stopInstance(srvctlTargetLocation, dbName, inst, true);
            } else {
                stopInstance(srvctlTargetLocation, dbName, inst);
            }

            currentNodeIndex++;
            // Integer progress reaches index*50/total after the stop and index*100/total after the
            // start. With 3 nodes, the second node reports 33 and then 66. totalNodes cannot be 0
            // here because the loop body only runs when there is at least one node.
            int progress = (currentNodeIndex * 50) / totalNodes;
            racProgressHelper.updateRACProgress(progress, "");

            // The pauses give the cluster time to settle. If a pause is interrupted, sleepSeconds
            // logs it, restores the flag and the loop carries on.
            sleepSeconds(60);

            startInstance(srvctlTargetLocation, dbName, inst);
            sleepSeconds(60);

            progress = (currentNodeIndex * 100) / totalNodes;
            racProgressHelper.updateRACProgress(progress, "");
        }

        updateMessage(lang.txt("RESTART_RAC_INSTANCES_FINISHED"));
        logger.info(lang.entxt("RESTART_RAC_INSTANCES_FINISHED"));
        logger.info(lang.entxt("END"));
    }

    /**
     * Only the literal "wait" in any letter case selects wait mode; null, a number or any other
     * text does not.
     */
    private boolean isWaitDrainMode(String drainOpt) {
        return "wait".equalsIgnoreCase(drainOpt);
    }

    /**
     * First tries srvctl relocate service away from this instance with a TRANSACTIONAL stop option
     * and waiting enabled. If relocation fails, it stops the services on that instance the same
     * way. A failure of that fallback propagates as UPG3119, so the caller never reaches the wait
     * or the instance stop.
     */
    private void drainServicesWaitTransactional(String srvctlTargetLocation, String dbName, String inst) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        boolean isRelocated = true;

        try {
            // 1. Try to relocate
            updateMessage(lang.txt("RAC_INSTANCE_RELOCATING", inst));
            logger.info(lang.entxt("RAC_INSTANCE_RELOCATING", inst));

            List<String> relocateCmd = new ArrayList<>(Arrays.asList(
                srvctlTargetLocation, "relocate", "service", strDB, dbName,
                "-oldinst", inst, "-stopoption", "TRANSACTIONAL",
                "-drain_timeout", "2592000", // 30 days
                "-wait", "yes", "-verbose"
            ));
            logger.info(lang.entxt("RAC_COMMAND", relocateCmd));
            try {
                // The error factory ignores the process output; the thrown UPG3119 carries only
                // the action name "relocate" and the instance.
                process(relocateCmd, "", (result) -> new UPG3119("relocate", inst, null), null, true);
                logger.infoBoth("RAC_INSTANCE_RELOCATED", inst);
            } catch (AutoUpgException e) {
                // Records that the fallback was used, so the console line below reports stopped
                // services instead of a relocation.
                isRelocated = false;
                logger.warnBoth(e, "UPG3119.CAUSE", "relocate", inst);
                logger.infoBoth("RAC_SERVICE_RELOCATION_FAILED", inst);

                // 2. If relocate fails, try to stop the service TRANSACTIONALLY
                logger.info(lang.entxt("RAC_SERVICE_STOPPING", inst));
                updateMessage(lang.txt("RAC_SERVICE_STOPPING", inst));
                List<String> stopCmd = new ArrayList<>(Arrays.asList(
                    srvctlTargetLocation, "stop", "service", strDB, dbName,
                    "-instance", inst, "-stopoption", "TRANSACTIONAL",
                    "-drain_timeout", "2592000", // 30 days
                    "-wait", "yes", "-verbose"
                ));
                logger.info(lang.entxt("RAC_COMMAND", stopCmd));
                process(stopCmd, "", (result) -> new UPG3119("stop", inst, null), null, true);
                logger.info(lang.entxt("RAC_SERVICE_STOPPED", inst));
            }

            // 3. Tell the user how to signal to continue
            int jobId = getJob().getJobId();
            logger.infoBoth("CONSOLE_PROCEED_CONTINUE", jobId);

            String printMsgKey = isRelocated ? "RAC_INSTANCE_RELOCATED" : "RAC_SERVICE_STOPPED";
            StdUtil.println(lang.txt(printMsgKey, inst) + " " + lang.txt("CONSOLE_PROCEED_CONTINUE", jobId));

        } finally {
            logger.info(lang.entxt("STOP"));
        }
    }


    /**
     * Polls the job context every 5 seconds with no timeout; any value other than RELEASED, or no
     * value at all, keeps it waiting. If the sleep is interrupted, it writes RELEASED itself,
     * restores the interrupt flag and returns, and the caller goes on to stop the instance.
     */
    private void waitForContinue() {
        logger.info(lang.entxt("START"));

        int jobId = getJob().getJobId();
        boolean shouldExit = false;

        while (!shouldExit) {
            Optional<String> waitSignalValue = ((UpgradeJob) getJob()).getJobContext((ContextValues) ContextMapper.getCommonContext(ContextMapper.CommonContext.wait_signal));
            if (waitSignalValue.isPresent() && "RELEASED".equals(waitSignalValue.get())) {
                logger.info(lang.entxt("RAC_INSTANCE_CONTINUE", jobId));
                StdUtil.println(lang.txt("RAC_INSTANCE_CONTINUE", jobId));
                shouldExit = true;
                continue;
            }

            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                ((UpgradeJob) getJob()).addJobContext((ContextValues) ContextMapper.getCommonContext(ContextMapper.CommonContext.wait_signal), "RELEASED");
                logger.warnBoth(e, "INTERRUPTED_THREAD", e.getMessage());
                Thread.currentThread().interrupt();
                shouldExit = true; // Exit the loop if interrupted
            }
        }

        logger.info(lang.entxt("END"));
    }


    /**
     * Stop without the forced zero drain timeout, so the configured drain value decides what is
     * added.
     */
    private void stopInstance(String srvctlTargetLocation, String dbName, String inst) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        stopInstance(srvctlTargetLocation, dbName, inst, false);

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Builds srvctl stop instance with -stopoption IMMEDIATE. When forced it adds -drain_timeout
     * 0; otherwise it adds the configured value only if it is all digits. So "120" adds
     * -drain_timeout 120, while "2m", "wait" or no value adds nothing. -failover, the -f/-force
     * flag and -verbose are always appended.
     */
    private void stopInstance(String srvctlTargetLocation, String dbName, String inst, boolean forceDrainTimeoutZero) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        updateMessage(lang.txt("RAC_INSTANCE_STOPPING", inst));
        logger.info(lang.entxt("RAC_INSTANCE_STOPPING", inst));

        Optional<String> drainOpt = upgradeConfig.getDrainTimeOut();
        boolean hasNumericDrain = drainOpt.isPresent() && drainOpt.get().matches("\\d+");
        boolean isWait = drainOpt.isPresent() && isWaitDrainMode(drainOpt.get());

        List<String> stopCommands = new ArrayList<>(Arrays.asList(
            srvctlTargetLocation, "stop", "instance", strDB, dbName,
            "-i", inst, "-stopoption", "IMMEDIATE"
        ));

        if (forceDrainTimeoutZero) {
            stopCommands.add("-drain_timeout");
            stopCommands.add("0");
        } else if (hasNumericDrain && !isWait) {
            stopCommands.add("-drain_timeout");
            stopCommands.add(drainOpt.get());
        }

        stopCommands.add("-failover");
        stopCommands.add(force);
        stopCommands.add("-verbose");

        logger.info(lang.entxt("RAC_COMMAND", stopCommands));
        // A failing stop throws UPG3120 for this instance, which ends the rolling restart before
        // the instance is started again.
        process(stopCommands, "", (result) -> new UPG3120(inst, null), null, true);

        updateMessage(lang.txt("RAC_INSTANCE_STOPPED", inst));
        logger.info(lang.entxt("RAC_INSTANCE_STOPPED", inst));

        logger.info(lang.entxt("STOP"));
    }


    /**
     * Runs srvctl start instance for one instance; a failure throws UPG3121 and the remaining
     * instances are not restarted.
     */
    private void startInstance(String srvctlTargetLocation, String dbName, String inst) throws AutoUpgException {
        updateMessage(lang.txt("RAC_INSTANCE_RESTARTING", inst));

        logger.info(lang.entxt("RAC_INSTANCE_RESTARTING", inst));
        List<String> startCommands = new ArrayList<>(Arrays.asList(srvctlTargetLocation, "start", "instance", strDB, dbName, "-i", inst));
        logger.info(lang.entxt("RAC_COMMAND", startCommands));
        process(startCommands, "", (result) -> new UPG3121(inst, null), null, true);
        updateMessage(lang.txt("RAC_INSTANCE_RESTARTED", inst));

        logger.info(lang.entxt("RAC_INSTANCE_RESTARTED", inst));

    }

    /**
     * Swallows the interruption after restoring the interrupt flag, so callers cannot tell whether
     * the full pause elapsed.
     */
    private void sleepSeconds(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            logger.warnBoth(e, "INTERRUPTED_THREAD", e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

/**
 * Start or stop the RAC with the different possible options
 *
 * @param command the srvctl command up to oracle home
 * @param isStart flag with start or stop
 * @param openModeSrvctl mode to start the instance
 * @throws AutoUpgException if the command fails
 */
    private void processStartStopWithMode(String command, final boolean isStart, final OpenModeSrvctl openModeSrvctl, boolean runOnTarget) throws AutoUpgException {
    logger.info(lang.entxt("START"));
    racProgressHelper.updateRACProgress(1, lang.entxt(isStart ? "START_RAC" : "STOP_RAC"));
    // Command form: <srvctl> start|stop database -d|-db <dbName>, with -o <mode> appended only for
    // starts whose mode is not NONE.
    final List<String> commands = new ArrayList<>(Arrays.asList(command, isStart ? "start" : "stop", database, strDB, dispatcherHelper.getUc().getDbName()));
    if (isStart && openModeSrvctl != OpenModeSrvctl.NONE) {
        commands.add("-o");
        commands.add(openModeSrvctl.getMode());
    }
    logger.info(lang.entxt("RAC_COMMAND", commands));
    // strikes counts attempts: the loop runs for strikes 0 through maxStrikes, which makes 37
    // attempts of about 60 s each before giving up.
    int strikes = 0;
    boolean wasSQLShutDown = false;
    int timeSleepInSeconds = 60; // 60 secs
    int maxStrikes = (2160 / (int) timeSleepInSeconds); // 36
    // on a single node, shut the database down through SQL before starting
    if (isStart && dispatcherHelper.getUc().getRACInfo().getNodes().size() == 1) {
        shutdownSQLDataBase(runOnTarget);
    }
    do {
        logger.infoBoth(isStart ? "LOOP_RUNNING_RAC" : "LOOP_STOPPING_RAC", strikes);
        // first verify if the instance is already running or stopped
        // verify if the instance is still in progress
        String patternText = isStart ? "(.*is\\salready\\srunning.*|.*still\\sin\\sprogress.*|.*CLSN00107.*)" : ".*was\\salready\\sstopped.*";
        try {
            Pattern alreadyStoppedPattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
            // The same command is reissued on every attempt. Whether to leave the loop is decided
            // by a separate status call, not by this output.
            String resultOutput = runOnTarget ? process(commands, "", isStart ? UPG3105::new : UPG3102::new, alreadyStoppedPattern, true) :
                processDowngrade(commands, "", isStart ? UPG3105::new : UPG3102::new, alreadyStoppedPattern, true);
            logger.info(lang.entxt("AWAITING_FOR_CRS_RESOURCE"));
            // An InterruptedException from this pause is caught below and the attempt still counts
            // as a strike.
            TimeUnit.SECONDS.sleep(timeSleepInSeconds);
            if (isStart) {
                if (isRacRunningInAllNodes(command, runOnTarget)) {
                    logger.infoBoth("RAC_STARTED");
                    break;
                }
                // Recovery happens only when a start has not reached every node and its output
                // contains CLSN00107. From the fifth attempt (strikes 4), one SQL shutdown is
                // tried; every other time the whole database is stopped through a nested stop.
                // That nested stop runs its own retry loop and may throw UPG3102.
                if (resultOutput.contains("CLSN00107")) {
                    // after several attempts shut down once through SQL, otherwise stop the RAC before retrying
                    if (strikes >= 4 && !wasSQLShutDown) {
                        wasSQLShutDown = true;
                        shutdownSQLDataBase(runOnTarget);
                    } else {
                        if (runOnTarget) stopRacTarget(command);
                        else stopRacSource(command);
                    }
                }
            } else {
                if (isRacStopInAllNodes(command, runOnTarget)) {
                    logger.infoBoth("RAC_IS_STOPPED");
                    break;
                }
            }
        } catch (InterruptedException e) {
            logger.warnBoth(e, "INTERRUPTED_THREAD", e.getMessage());
            racProgressHelper.writeStatusError(e, lang.entxt(isStart ? "UPG3105.CAUSE" : "UPG3102.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt(isStart ? "UPG3105.CAUSE" : "UPG3102.CAUSE"));
            Thread.currentThread().interrupt();
        }
    } while (++strikes <= maxStrikes);
    // True only when no break happened, since the loop then ends with strikes at maxStrikes + 1.
    // UPG3105 for a start or UPG3102 for a stop is recorded and thrown.
    if (strikes > maxStrikes) {
        logger.error(lang.entxt(isStart ? "COULD_NOT_START_CRS_RESOURCE" : "COULD_NOT_STOP_CRS_RESOURCE"));
        AutoUpgException err = isStart ? new UPG3105(null) : new UPG3102();
        racProgressHelper.writeStatusError(err, lang.entxt(isStart ? "UPG3105.CAUSE" : "UPG3102.CAUSE"));
        racProgressHelper.updateRACProgress(0, lang.entxt(isStart ? "UPG3105.CAUSE" : "UPG3102.CAUSE"));
        Thread.currentThread().interrupt();
        throw err;
    }
    logger.info(lang.entxt("STOP"));
}

/**
 * Shutdowns the data base without any possibility to cancel the command
 */
protected void shutdownTargetSQLDataBase() {
    // Target-side entry point for the SQL SHUTDOWN IMMEDIATE below.
    shutdownSQLDataBase(true);
}

    /**
     * Source-side entry point for the same SQL shutdown.
     */
    protected void shutdownSourceSQLDataBase() {
        shutdownSQLDataBase(false);
    }

    /**
     * Issues SHUTDOWN IMMEDIATE through ExecuteSql for the chosen side. A SQLException is only
     * logged, so callers carry on as if the shutdown had been attempted.
     */
    private void shutdownSQLDataBase(boolean isTarget) {
        logger.info(lang.entxt("START"));
        try {
            logger.info(lang.entxt("RAC_COMMAND", "SQL SHUTDOWN IMMEDIATE"));
            if (isTarget) {
                ExecuteSql.execFromTarget(logger, dispatcherHelper.getUc()).simpleQuery("SHUTDOWN IMMEDIATE");
            } else {
                ExecuteSql.execFromSource(logger, dispatcherHelper.getUc()).simpleQuery("SHUTDOWN IMMEDIATE");
            }
        } catch (SQLException ignore) {
            // was instantiated, but somehow is not able
            logger.info(lang.entxt("RAC_COMMAND", "SQL FAIL shutdown immediate"));
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Get the status of RAC in general
     *
     * @param command the command to call it
     * @return the output of the status command
     * @throws AutoUpgException in case the command can not be executed
     */
    String getStatusRac(String command, boolean runOnTarget) throws AutoUpgException {
        // Runs srvctl status database for the configured name. A failing status command throws
        // UPG3105 for both the start and the stop checks.
        final List<String> statusCommand = new ArrayList<>(Arrays.asList(command, "status", database, strDB, dispatcherHelper.getUc().getDbName()));
        return runOnTarget ? process(statusCommand, "", UPG3105::new, null) :
            processDowngrade(statusCommand, "", UPG3105::new, null);
    }

    /**
     * Get the status of RAC knowing if is running in all the nodes
     *
     * @param command path of the srvctl command
     * @return boolean true or false if the cluster is running fully or not
     * @throws AutoUpgException if srvctl is not working
     */
    protected boolean isRacRunningInAllNodes(String command, boolean runOnTarget) throws AutoUpgException {
        // Each pattern matches a whole line that does not start with "[" and contains the phrase
        // as words; MULTILINE makes ^ and $ apply per line. A line "Instance a is running on node
        // n1" plus "Instance b is not running on node n2" is only partial, so this returns false.
        String result = getStatusRac(command, runOnTarget);
        boolean isNotRunningOnPresent = isNotRunningPattern.matcher(result).find();
        boolean isRunningOnPresent = isRunningPattern.matcher(result).find();
        return !isNotRunningOnPresent && isRunningOnPresent;

    }

    /**
     * Check if the RAC cluster is stop in all the nodes
     *
     * @param command       path of srvctl
     * @param runOnTarget   true if target, false if not
     * @return boolean if all instances are stop
     * @throws AutoUpgException in case of failure
     */
    protected boolean isRacStopInAllNodes(String command, boolean runOnTarget) throws AutoUpgException {
        // The reverse of the running check: at least one "is not running" line and no "is running"
        // line. Empty output makes all three checks false.
        String result = getStatusRac(command, runOnTarget);
        boolean isNotRunningOnPresent = isNotRunningPattern.matcher(result).find();
        boolean isRunningOnPresent = isRunningPattern.matcher(result).find();
        return isNotRunningOnPresent && !isRunningOnPresent;

    }

    /**
     * Check if the RAC cluster is partially started or stopped
     *
     * @param command       path of srvctl
     * @param runOnTarget   true if target, false if not
     * @return boolean if some instances are running and others are not
     * @throws AutoUpgException in case of failure
     */
    protected boolean isPartialStartupStop(String command, boolean runOnTarget) throws AutoUpgException {
        // True only when both kinds of line appear, meaning some instances are up and others are
        // down.
        String result = getStatusRac(command, runOnTarget);
        boolean isNotRunningOnPresent = isNotRunningPattern.matcher(result).find();
        boolean isRunningOnPresent = isRunningPattern.matcher(result).find();
        return isNotRunningOnPresent && isRunningOnPresent;
    }


    /**
     * Entry point that each concrete RAC step implements on top of the helpers above.
     */
    public abstract void action() throws CommonException;
}
