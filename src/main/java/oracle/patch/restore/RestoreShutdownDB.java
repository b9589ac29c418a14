/*
 * Shuts down one database handle as a restore step; the orchestrator creates two instances, one
 * for the target database and one for the source.
 */
package oracle.patch.restore;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;

class RestoreShutdownDB extends RestoreTask {
    private final CommonDatabase<PatchConfig> db;

    public RestoreShutdownDB(PatchJob job, CommonDatabase<PatchConfig> db, UpgLogger logger) {
        super(job, logger);
        this.db = db;
    }

    @Override
    public void executeRestoreTask() throws CommonException {
        db.shutDownDatabase();
    }

    @Override
    public String getMessage() {
        // The progress message depends on whether the handle's execution environment selects the
        // source database; any other selection gives the target message.
        return db.getExecuteSql().getEnv().getSelectDB() == ExecutionEnv.SelectDB.SOURCE
                ? lang.txt("RESTORE_SHUTDOWN_SOURCE_MSG")
                : lang.txt("RESTORE_SHUTDOWN_TARGET_MSG");
    }

}
