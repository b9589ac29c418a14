package oracle.commonx.jobManager.monitor;

/**
 * Context to be used with {@link DoNothingJob} job.
 *
 * @see DeployTypeMon
 */
enum DoNothingContext {
}
