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
 * Fails when the file system of the fast recovery area has less free space than the recovery
 * area needs to grow to its minimum size for the job (archived and flashback logs). Unlike
 * min_recovery_area_size, which compares the configured limit, this compares the space left on
 * the disk.
 */
@CheckInfo(contact = "dev_alpha", fixable = false, lastModified = "02/28/19")
public class disk_space_for_recovery_area<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public disk_space_for_recovery_area(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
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
    public Action checkCode(String oh, String conName) throws Exception {
        // with checkUsableSpace the engine reports only a lack of disk space
        return Action.newJavaResult(engine.checkMinRecoveryAreaSize(true));
    }
}
