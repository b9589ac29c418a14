package oracle.commonx.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CliOption;
import oracle.commons.config.CommonGear;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.collector.state.KaiserWriter;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Clears what the utility keeps between runs to resume its jobs: the jobs table and the other state files under
 * the configuration files folder. When job numbers are given with the jobs option, only those jobs are removed
 * from the saved jobs table; the other jobs keep their state.
 *
 * @param <JOB>   job type
 * @param <GEAR>  gear of the run
 * @param <STAGE> stages of the jobs
 */
public class ClearRecoveryData<JOB extends CommonJob<STAGE, ?, JOB>, GEAR extends CommonGear<?, ?, ?, ?>,
        STAGE extends Enum<STAGE>> {

    private final Language lang = Language.getInstance();
    private final Map<Integer, JOB> jobsTable;
    private final GEAR gear;
    private final STAGE firstStage;

    /**
     * @param jobsTable  jobs table of the run
     * @param gear       gear of the run
     * @param firstStage stage of a job not started
     */
    public ClearRecoveryData(Map<Integer, JOB> jobsTable, GEAR gear, STAGE firstStage) {
        this.jobsTable = jobsTable;
        this.gear = gear;
        this.firstStage = firstStage;
    }

    /**
     * Clear the recovery data: all of it, or the jobs named with the jobs option.
     */
    public void clearData() {
        final UpgLogger logger = gear.getLogger();
        final List<Integer> jobIds = requestedJobs();
        if (gear.isRemoveJobs() && !jobIds.isEmpty()) {
            removeJobs(jobIds, logger);
            return;
        }
        logger.info(lang.entxt("CRD_CLEAR_ALL", gear.getConfigFilesBase()));
        final File configFiles = new File(gear.getConfigFilesBase());
        final File[] files = configFiles.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete()) {
                    logger.warn(lang.entxt("JM_ERR_ON_CLEAN", file.getAbsoluteFile()));
                }
            }
        }
        jobsTable.clear();
    }

    private List<Integer> requestedJobs() {
        final List<Integer> ids = new ArrayList<>();
        if (gear.getOptionsList() == null || !gear.getOptionsList().hasOption(CliOption.JOBS.val())) {
            return ids;
        }
        for (String id : gear.getOptionsList().getOptionValue(CliOption.JOBS.val()).split(",")) {
            try {
                ids.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                throw new ConfigurationError(lang.txt("INVALID_VALUE", "-" + CliOption.JOBS.val(), id.trim()), e);
            }
        }
        return ids;
    }

    /**
     * Remove the jobs from the saved jobs table, and save the table again.
     */
    private void removeJobs(List<Integer> jobIds, UpgLogger logger) {
        final File stateFile = new File(gear.getStateFile());
        if (!stateFile.isFile()) {
            logger.info(lang.entxt("CRD_NO_STATE", stateFile.getAbsolutePath()));
            return;
        }
        KaiserWriter kaiser = null;
        try {
            kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
            @SuppressWarnings("unchecked")
            final Map<Integer, JOB> saved = (Map<Integer, JOB>) ObjectSerializer.deserialize(
                    kaiser.readData(kaiser.getLastWrite()));
            final ConcurrentHashMap<Integer, JOB> kept = new ConcurrentHashMap<>(saved);
            for (Integer jobId : jobIds) {
                JOB job = kept.remove(jobId);
                jobsTable.remove(jobId);
                if (job != null) {
                    logger.info(lang.entxt("CRD_JOB_REMOVED", jobId, job.getOracleSid(),
                            job.getStage() == firstStage ? "" : job.getStageName()));
                }
            }
            kaiser.saveData(ObjectSerializer.serialize(kept));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logger.warn(e.getMessage(), e);
            throw new ConfigurationError(lang.txt("CTX_4", e.getMessage()), e);
        } finally {
            if (kaiser != null) {
                kaiser.closeFiles();
            }
        }
    }
}
