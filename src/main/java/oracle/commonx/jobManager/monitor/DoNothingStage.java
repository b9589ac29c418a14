package oracle.commonx.jobManager.monitor;

/**
 * Stage used by {@link DoNothingJob}, no stages are defined.
 *
 * @see DeployTypeMon
 */
enum DoNothingStage {
}
