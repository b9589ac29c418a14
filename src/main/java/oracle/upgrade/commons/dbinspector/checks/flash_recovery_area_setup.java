/*
 * Decides pass or fail from two inputs only: the restoration flag of the job configuration and the
 * recovery information the engine gathered. It runs no SQL of its own. A failing result carries
 * the database name.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;

/**
 * When the job is to create a guaranteed restore point (restoration), fails if the database has
 * no fast recovery area: db_recovery_file_dest and db_recovery_file_dest_size must be set.
 */
@CheckInfo(contact = "dev_alpha", fixable = false, lastModified = "02/28/19")
public class flash_recovery_area_setup<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public flash_recovery_area_setup(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        // Set false because the recovery area belongs to the whole database, not to one container.
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        if (!config.isRestoration()) {
            // no restore point is created
            return Action.newJavaResult("SUCCESS");
        }
        // When the engine has no recovery info (null), the check treats it like an unset recovery
        // area and fails.
        final RecoveryInfo ri = engine.getRecoveryInfo();
        if (ri != null && ri.get_db_fra_set()) {
            return Action.newJavaResult("SUCCESS");
        }
        // Reports the database name from the configuration, not the container name passed in.
        return Action.newJavaResult(config.getDbName());
    }
}
