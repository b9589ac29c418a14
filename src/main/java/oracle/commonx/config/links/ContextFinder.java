/*
 * Runs as one link in the CLI chain and decides whether the previous run's state is resumed or a
 * new execution cycle begins, then hands the gear to the next link. When recovery is disabled it
 * first clears recovery data and, with no deploy mode, stops boot. It then reads the jobs table
 * from the state file into the caller-supplied jobsTable, trying the redundancy copies from the
 * last written one backwards. If jobs were found, or hashes are regenerated on a later run, the
 * stored settings are loaded and the deploy mode and config checksum are checked. A compatible run
 * passes the settings to settingsConsumer; otherwise recovery data is cleared, the table emptied
 * and the gear marked as a first execution.
 */
package oracle.commonx.config.links;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.ClearRecoveryData;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.collector.state.KaiserWriter;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Verify if previous execution must be considered. 
 * It executes the following:<br>
 * -remove jobs<br>
 * -find configuration and recover if necessary<br>
 *<br>
 *<p>
 *--The recovery of the previous execution design:<br>
 *- check if the stored jobs list exists<br>
 *- if it does, recover it, trying the redundancy files from the last written one backwards<br>
 *- if not -> no recovery<br>
 */
public final class ContextFinder<GEAR extends CommonGear<?, ?, ?, ?>, STAGE extends Enum<STAGE> & StageMethods, JOB extends CommonJob<STAGE, ?, JOB>, SETTINGS extends CommonSettings<?, ?, JOB>>
        extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();
    /**
     * Caller-owned map shared with the ClearRecoveryData built in removeRecoveryData; recoverData
     * fills it from the state file and process empties it when a new cycle starts, so the caller
     * sees the outcome through this same instance.
     */
    private final Map<Integer, JOB> jobsTable;
    /**
     * Receives the deserialized settings only when the previous run's settings are kept.
     */
    private final Consumer<SETTINGS> settingsConsumer;
    /**
     * Builds the ClearRecoveryData object for the current gear and jobsTable each time recovery
     * data is removed.
     */
    private final BiFunction<GEAR, Map<Integer, JOB>, ClearRecoveryData<?, GEAR, ?>> clearRecoveryDataFunction;
    private final String utilityName = BootSettings.utilityName.get();
    /**
     * Stays a non-logging logger until process swaps in the gear's logger, so
     * checkDeployModeCompatibility called before process logs nothing.
     */
    private UpgLogger logger = Utilities.getNoLoggingLogger();

    public ContextFinder(Map<Integer, JOB> jobsTable, Consumer<SETTINGS> settingsConsumer,
                         BiFunction<GEAR, Map<Integer, JOB>, ClearRecoveryData<?, GEAR, ?>> clearRecoveryDataFunction) {
        this.jobsTable = jobsTable;
        this.settingsConsumer = settingsConsumer;
        this.clearRecoveryDataFunction = clearRecoveryDataFunction;
    }

    @Override
    public void process(GEAR gear) {
        logger = gear.getLogger();
        logger.debug(getClass().getName());
        final String globalLogDirParamName = CommonConfigParameters.globalLogDir.getName();
        // With recovery disabled the stored data is cleared first. Without a deploy mode the
        // message is shown and boot stops with BootStopRequest. With a deploy mode, processing
        // goes on to look for jobs.
        if (gear.isDisableRecovery()) {
            removeRecoveryData(gear);
            if (gear.getDeployMode() == null) {
                if (gear.isRemoveJobs()) {
                    StdUtil.println(lang.txt("SK_CLEAN_MSG3"));
                    logger.infoBoth("SK_CLEAN_MSG3");
                } else {
                    StdUtil.println(lang.txt("SK_CLEAN_MSG1", utilityName));
                    logger.infoBoth("SK_CLEAN_MSG1", utilityName);
                }
                throw new BootStopRequest();
            } else {
                if (gear.isRemoveJobs()) {
                    StdUtil.println(lang.txt("SK_CLEAN_MSG3"));
                    logger.infoBoth("SK_CLEAN_MSG3");
                } else {
                    StdUtil.println(lang.txt("SK_CLEAN_MSG2", utilityName));
                    logger.infoBoth("SK_CLEAN_MSG2", utilityName);
                }
            }
        }
        // Must run before the settings logic because it sets firstExecution to false and fills
        // jobsTable when the state file exists; an IOException from reading it becomes a
        // ConfigurationError.
        try {
            findPreviousJobs(gear);
        } catch (IOException e) {
            logger.warnBoth(e, "SK_EXCEP_RECOV_FROM_FILE", utilityName);
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
        }

        // The checksum of the current user config is stored on the gear before the comparison, so
        // it is kept whichever way the cycle goes.
        String currentConfigFileCheckSum = Utilities.configFileChecksum(gear.getUserConfigFile());
        logger.info(lang.entxt("CTX_11", gear.getUserConfigFile(), currentConfigFileCheckSum));
        gear.setUserConfigChecksum(currentConfigFileCheckSum);
        // A later run that regenerates hashes enters the settings branch even with an empty jobs
        // table.
        boolean isVersionValidationIgnored = !gear.isFirstExecution() && gear.isRegenHash();
        if (!jobsTable.isEmpty() || isVersionValidationIgnored) {
            logger.info(lang.entxt("CTX_1", jobsTable.size()));
            SETTINGS settings;
            boolean useExistingSettings;
            try {
                // The settings file sits in the config files base directory that GlobalConstants
                // sets on the gear, next to the jobs-table state file.
                String path = String.join(Constants.FILE_SEP, gear.getConfigFilesBase(), Parameters.SETTINGS.val());
                logger.info(lang.entxt("CTX_2", path));
                // An unreadable file, or an object of another type, ends in the CTX_4
                // ConfigurationError below.
                settings = (SETTINGS) ObjectSerializer.deserialize(path, logger);
                settings.setLogger(logger);
                settings.setFirstExecution(false);
                logger.info(lang.entxt("CTX_3", path));
                // checkDeployModeCompatibility returns true when a new cycle must start, so the
                // negation is true when the stored settings are reused; an incompatible mode
                // throws from inside it.
                useExistingSettings = !checkDeployModeCompatibility(gear, settings.getDepMode());
                logger.info(lang.entxt("CTX_10", currentConfigFileCheckSum, settings.getUserConfigChecksum()));
                // A differing checksum is fatal only when the old settings are kept, since a new
                // cycle does not use them.
                if (useExistingSettings && !currentConfigFileCheckSum.equals(settings.getUserConfigChecksum())) {
                    logger.errorBoth("CTX_8", gear.getUserConfigFile(), utilityName, globalLogDirParamName);
                    throw new ConfigurationError(
                            lang.entxt("CTX_8", gear.getUserConfigFile(), utilityName,
                                    globalLogDirParamName));
                }
            } catch (IOException | ClassCastException e) {
                logger.error(lang.entxt("CTX_4", e.getMessage()), e);
                throw new ConfigurationError(lang.txt("CTX_4", e.getMessage()));
            }
            // Console flag and restore jobs always come from the current run and override the
            // stored values.
            settings.setConsole(gear.isConsole());
            settings.setRestoreJobs(gear.getSystemRestores());

            if (useExistingSettings) {
                settingsConsumer.accept(settings);
            } else {
                // clear jobs for new execution cycle
                removeRecoveryData(gear);
                // start new execution cycle
                gear.setFirstExecution(true);
                // reset jobs table for the new execution
                jobsTable.clear();
            }
        } else {
            // no previous jobs, so there is nothing to restore
            if (!gear.getSystemRestores().isEmpty()) {
                // Restores need jobs from a previous run, so asking for them with an empty jobs
                // table is a configuration error.
                throw new ConfigurationError(lang.txt("CTX_19", utilityName));
            }
        }
        // Reached only when nothing above threw; the gear now carries the recovery outcome for the
        // next link.
        nextLink(gear);
    }

    /**
     * Builds a fresh ClearRecoveryData over the gear and the shared jobsTable, then clears through
     * it.
     */
    private void removeRecoveryData(GEAR gear) {
        ClearRecoveryData<?, GEAR, ?> clearRecoveryData = clearRecoveryDataFunction.apply(gear, jobsTable);
        clearRecoveryData.clearData();
    }

    /**
     * Find the previous jobs and set first execution flag.
     */
    private void findPreviousJobs(GEAR gear) throws IOException {
        logger.info(lang.entxt("CTX_5"));
        logger.info(lang.entxt("SK_GET_CTX"));
        File stateFile = new File(gear.getStateFile());
        // A missing path or a directory counts as no previous run: firstExecution is left
        // unchanged and jobsTable stays empty.
        if (stateFile.exists() && stateFile.isFile()) {
            logger.info(lang.entxt("CTX_6"));
            // Set before recoverData runs, so it stays false even if recovery then throws.
            gear.setFirstExecution(false);
            recoverData(stateFile, gear);
            logger.info(lang.entxt("SK_GET_CTX_END"));
        } else {
            logger.info(lang.entxt("CTX_7"));
        }
    }

    /**
     * Reads the jobs table from the redundancy files opened through KaiserWriter. It starts at the
     * last written index and steps back with getPreviousState until one copy deserializes to a
     * non-empty map.
     */
    private void recoverData(File stateFile, GEAR gear) throws IOException {
        StdUtil.println(lang.txt("SK_RECOV_MESSAGE"));
        logger.info(lang.entxt("SK_RECOV_MESSAGE"), lang.txt("SK_RECOV_MESSAGE"));
        KaiserWriter kaiser = null;
        try {
            kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
            // get last modified file
            int lastWrite = kaiser.getLastWrite();
            int redundancyFiles = kaiser.totalFiles();
            logger.info(lang.entxt("SK_RECOVER", stateFile.getAbsolutePath(), lastWrite));
            // i counts attempts. Attempt 0 reads lastWrite and each later attempt moves one state
            // back from the index just tried. For example, with lastWrite 2 the attempts read 2,
            // then getPreviousState(2), then the state before that. The loop stops after a
            // non-empty map or once i passes totalFiles().
            int i = 0;
            int currentFileIndex = lastWrite;
            do {
                logger.info(lang.entxt("SK_4", currentFileIndex, i, redundancyFiles));

                if (i == 0) {
                    currentFileIndex = lastWrite;
                } else {
                    currentFileIndex = kaiser.getPreviousState(currentFileIndex);
                }

                byte[] buffer = null;
                try {
                    // A read failure is only logged; buffer stays null and the next attempt moves
                    // on to the previous state.
                    buffer = kaiser.readData(currentFileIndex);
                    logger.info(lang.entxt("SK_7", buffer.length, currentFileIndex, i));
                } catch (IOException e) {
                    logger.warnBoth(e, "SK_3", currentFileIndex, i, redundancyFiles);
                }

                // Incremented before deserializing, so the continue below still advances the loop,
                // and the later warnings log the 1-based attempt number.
                i++;
                Object rawObject = null;
                if (buffer != null) {
                    try {
                        rawObject = ObjectSerializer.deserialize(buffer);
                    } catch (Exception e) {
                        logger.warnBoth(e, "SK_5", i);
                        // continue in a do-while jumps to the condition check, so the attempt
                        // count still bounds the loop.
                        continue;
                    }
                    try {
                        // Unchecked cast; a ClassCastException or any other failure here is logged
                        // and the loop tries the previous state.
                        ConcurrentHashMap<Integer, JOB> map = (ConcurrentHashMap<Integer, JOB>) rawObject;
                        // putAll merges into the caller's table; an empty map leaves it empty and
                        // the search continues.
                        jobsTable.putAll(map);
                        if (!jobsTable.isEmpty()) {
                            break;
                        }
                    } catch (Exception e) {
                        logger.warnBoth(e, "SK_6", i);
                    }
                }
            } while (i <= redundancyFiles);
            // Since a state file existed, ending with no jobs is fatal. On success the message
            // gives the number of system restores when one is requested, otherwise the number of
            // recovered jobs.
            if (!jobsTable.isEmpty()) {
                if (gear.isSystemRestore()) {
                    int restoreCount = gear.getSystemRestores().size();
                    StdUtil.println(lang.txt("SK_TOTAL_JOBS_SYSTEM_RESTORE", restoreCount));
                    logger.infoBoth("SK_TOTAL_JOBS_SYSTEM_RESTORE", restoreCount);
                } else {
                    int jobCount = jobsTable.size();
                    StdUtil.println(lang.txt("SK_TOTAL_JOBS", jobCount));
                    logger.infoBoth("SK_TOTAL_JOBS", jobCount);
                }
            } else {
                logger.warnBoth("SK_EXCEP_RECOV_FROM_FILE", utilityName);
                throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE", utilityName));
            }
        } finally {
            if (kaiser != null) {
                kaiser.closeFiles();
            }
        }

    }

    /**
     * Determine whether the mode used to create the jobs in the jobs table is compatible with the mode used for the
     * current execution. Incompatible modes raise a configuration error, unless an alternative job (system restore,
     * load password, load Windows credential) is requested or the previous CREATE_HOME jobs are all done.
     *
     * @param gear         current configuration
     * @param previousMode deploy mode of the jobs in the jobs table
     * @return true if a new execution cycle must be started
     */
    boolean checkDeployModeCompatibility(CommonGear<?, ?, ?, ?> gear, DeployMode previousMode)
            throws ConfigurationError {
        // mode used for current execution
        DeployMode specifiedMode = gear.getDeployMode();
        // A system restore is accepted only when the stored jobs came from a deploy mode or from
        // UPGRADE.
        boolean validSystemRestoreExecution = gear.isSystemRestore()
                && (previousMode.isDeploy() || previousMode == DeployMode.UPGRADE);
        boolean validLoadPassword = gear.isLoadPassword();
        boolean validLoadWinCred = gear.isLoadWinCredential();
        boolean altJob = validSystemRestoreExecution || validLoadPassword || validLoadWinCred;

        // CREATE HOME jobs were used as base, but they are finished
        boolean allJobsDone = jobsTable.values().stream().map(CommonJob::getStage)
                .allMatch(stage -> stage.isJobDone());
        // allJobsDone is also true for an empty table, because allMatch holds on an empty stream.
        boolean isValidModeAfterCreateHomeCompletion = previousMode == DeployMode.CREATE_HOME
                && specifiedMode != previousMode && allJobsDone;

        // Worked cases: the same mode returns false (keep settings). CREATE_HOME finished, now
        // UPGRADE, with no alternative job returns true (new cycle). A different mode with an
        // alternative job returns false. Any other different mode throws CTX_13.
        if ((previousMode != specifiedMode && !isValidModeAfterCreateHomeCompletion) && !altJob) {
            // N/A is reported when BootSettings has no utility.
            String utilityJarName = BootSettings.getOptions().getUtility().map(Utility::getJarFileName).orElse("N/A");
            logger.errorBoth("CTX_13", previousMode.name().toLowerCase(), utilityName, utilityJarName,
                    gear.getUserConfigFile());
            throw new ConfigurationError(
                    lang.entxt("CTX_13", previousMode.name().toLowerCase(), utilityName, utilityJarName,
                            gear.getUserConfigFile()));
        }
        return isValidModeAfterCreateHomeCompletion && !altJob;
    }

}
