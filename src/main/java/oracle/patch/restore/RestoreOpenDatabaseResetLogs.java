/*
 * Opens the source database with reset logs after the flashback step, turning any SQLException
 * into the project's SQL100 error so that callers only deal with CommonException.
 */
package oracle.patch.restore;

import java.sql.SQLException;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;

class RestoreOpenDatabaseResetLogs extends RestoreTask {
    private final CommonDatabase<PatchConfig> dbSource;

    public RestoreOpenDatabaseResetLogs(PatchJob job, CommonDatabase<PatchConfig> dbSource, UpgLogger logger) {
        super(job, logger);
        this.dbSource = dbSource;
    }

    @Override
    public void executeRestoreTask() throws CommonException {
        try {
            dbSource.openDatabaseResetLogs();
        } catch (SQLException e) {
            // executeRestoreTask declares only CommonException, so the checked SQLException is
            // passed into SQL100 and thrown instead.
            throw new SQL100(e);
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("RESTORE_OPEN_DB_MSG");
    }

}
