package oracle.commons.utils.schema;

/**
 * Names of the files in which a run keeps its state, so that a later run of the utility with the
 * same configuration can recover its jobs: the settings, the jobs table and its index and the state
 * buffer are kept in the configuration files folder, the job context and the job cache in the temp
 * folder of each job.
 */
public enum Parameters {
    /** Serialized settings of the run. */
    SETTINGS("settings.bin"),
    /** Serialized table of the jobs. */
    JOBS_TABLE("jobs_table.bin"),
    /** Index of the jobs: which configuration entry each job number runs. */
    JOBS_INDEX("jobs_index.bin"),
    /** State of the jobs that the other hosts of a distributed run read. */
    STATE_BUFFER("state_buffer.bin"),
    /** Serialized context values of a job. */
    JOB_CONTEXT("job_context.bin"),
    /** Serialized objects cached by a job, by container. */
    JOB_CACHE("job_cache.bin");

    private final String fileName;

    Parameters(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the name of the file
     */
    public String val() {
        return fileName;
    }
}
