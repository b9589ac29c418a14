/*
 * Creates and describes one patch job for a database, adding patch-specific lookups on top of
 * CommonJob.
 */
package oracle.patch.pojo;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.patch.config.PatchConfig;

public class PatchJob extends CommonJob<PatchStage, PatchContext, PatchJob>
{
    private PatchJob(int jobId, String sid, String dbName)
    {
        super(jobId, sid, dbName);
    }

    public static PatchJob newInstance(int id, PatchConfig config)
    {
        // A new job starts in PENDING with operation PREPARING and status FINISHED, and is pulsed
        // before it is returned.
        PatchJob newJob = new PatchJob(id, config.getSid(), config.getDbName());
        newJob.setStage(PatchStage.PENDING);
        newJob.setOperation(Operation.PREPARING);
        newJob.setStatus(Status.FINISHED);
        newJob.pulse();
        return newJob;
    }

    @Override
    public String getGrpName(CommonConfig config)
    {
        // A CDB is looked up under CDB$ROOT and any other database under its SID, upper-cased, so
        // SID orcl reads key ORCL.
        String key = config.isCdb() ? "CDB$ROOT" : config.getSid();

        return grps.get(key.toUpperCase());
    }

    public void processFailingStage(Throwable e)
    {
        currentMark.setException(e);
    }

    public boolean needsRootScriptExecution(PatchContext key)
    {
        // True only for the exact value YES; an empty context or any other value, such as yes,
        // gives false.
        return getJobContext(key).map("YES"::equals).orElse(false);
    }
}
