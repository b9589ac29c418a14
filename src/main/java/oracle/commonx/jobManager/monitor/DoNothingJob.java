package oracle.commonx.jobManager.monitor;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;

/**
 * Job to be used with {@link DoNothingMonitor}
 *
 * @see DeployTypeMon
 */
class DoNothingJob extends CommonJob<DoNothingStage, DoNothingContext, DoNothingJob> {

    protected DoNothingJob(int jobId, String oracleSid, String dbName) {
        super(jobId, oracleSid, dbName);
    }

    @Override
    public String getGrpName(CommonConfig upgcfg) {
        // not applicable
        return null;
    }
}
