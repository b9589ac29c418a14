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

/**
 * After the job, informs that the guaranteed restore point the job created is kept (the job is
 * not set to drop it): it holds flashback logs in the recovery area until the user drops it.
 */
@CheckInfo(contact = "dev_alpha", fixable = false, lastModified = "02/28/19")
public class inform_drop_grp<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public inform_drop_grp(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.INFO;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        if (!config.isRestoration() || config.isDropGrp()) {
            // no restore point, or the job drops it
            return Action.newJavaResult("SUCCESS");
        }
        final String grpName = getJob().getGrpName(config);
        if (grpName == null || grpName.trim().isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(DELIMITER_CHAR, grpName, config.getDbName()));
    }
}
