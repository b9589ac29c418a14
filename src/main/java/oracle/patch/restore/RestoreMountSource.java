/*
 * Mounts the source database before the flashback step, first with no explicit parameter file and,
 * only if that fails, with the parameter file returned by PFileLocation.getBeForePFile for the
 * configuration.
 */
package oracle.patch.restore;

import java.nio.file.Path;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.GRP108;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.commons.io.pfile.PFileLocation;

class RestoreMountSource extends RestoreTask {
    private final PatchConfig                  config;
    private final CommonDatabase<PatchConfig> dbSource;

    public RestoreMountSource(PatchConfig config, PatchJob job, CommonDatabase<PatchConfig> dbSource,
            UpgLogger logger) {
        super(job, logger);
        this.config   = config;
        this.dbSource = dbSource;
    }

    @Override
    public void executeRestoreTask() throws CommonException {

        // A null path starts the mount without a parameter file; a status of 0 means success and
        // ends the step.
        int statusNoPFile = dbSource.dbStartupMount(null);
        if (statusNoPFile == 0)
            return;
        Path beforeUpgPFile = PFileLocation.getBeForePFile(config);
        int statusPFile = dbSource.dbStartupMount(beforeUpgPFile);
        // A nonzero status from the second attempt raises GRP108 with the SID, which RestoreTask
        // records and rethrows to the orchestrator, stopping the later steps.
        if (statusPFile != 0) {
            throw new GRP108(config.getSid());
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("RESTORE_MOUNT_MSG");
    }

}
