package oracle.patch.restore;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.dispatcher.PatchBackBone;
import oracle.patch.dispatcher.def.PatchJobStageTask;
import oracle.patch.pojo.PatchJob;

abstract class RestoreTask extends PatchBackBone implements PatchJobStageTask {
    private Exception restoreException;

    protected final Language lang = Language.getInstance();
    private final String className = Utilities.getClassName(this.getClass());

    public RestoreTask(PatchJob job, UpgLogger logger) {
        super(job, logger);
    }

    /**
     * This is a template for all small task in restore;
     * <ul>
     * <li>The <code>executeRestoreTask</code> must throw its exception if any so that
     * it is reported to the main <code>PatchRestoreOrchestrator</code></li>
     * <li>In case of failure, the exception is kept for the task details</li>
     * </ul>
     *
     * @throws CommonException
     */
    @Override
    public final void executeTask() throws CommonException {
        try {
            executeRestoreTask();
        } catch (Exception e) {
            restoreException = e;
            throw e;
        }

    }

    abstract void executeRestoreTask() throws CommonException;

    @Override
    public String getENDetails() {
        return restoreException == null ? lang.entxt("RESTORE_TASK_SUCCESS", className)
                : lang.entxt("RESTORE_TASK_FAIL", className, Utilities.formatTraceAutoPatch(restoreException));
    }

    @Override
    public String getDetails() {
        return restoreException == null ? lang.txt("RESTORE_TASK_SUCCESS", className)
                : lang.txt("RESTORE_TASK_FAIL", className, Utilities.formatTraceAutoPatch(restoreException));
    }

}
