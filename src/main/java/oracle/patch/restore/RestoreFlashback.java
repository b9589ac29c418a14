/*
 * Flashes the database back to its guaranteed restore point as one restore step, handing the work
 * to a PatchGrp built from the job's configuration and logger.
 */
package oracle.patch.restore;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.restore.PatchGrp;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;

/**
 * Restore database upto the GRP
 */
class RestoreFlashback extends RestoreTask {
	private final PatchConfig config;

	public RestoreFlashback(PatchConfig config, PatchJob job, UpgLogger logger) {
		super(job, logger);
		this.config = config;

	}

	@Override
	public void executeRestoreTask() throws CommonException {
		@SuppressWarnings("rawtypes")
		Grp grp = new PatchGrp(config, job, logger, true);
		// For a container database the restore is requested with the root container name CDB$ROOT;
		// otherwise null is passed.
		grp.restoreGRP(config.isCdb() ? "CDB$ROOT" : null);

	}

	@Override
	public String getMessage() {

		return lang.txt("RESTORE_FLASHBACK_MSG");
	}

}
