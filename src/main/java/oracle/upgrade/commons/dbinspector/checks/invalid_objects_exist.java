package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.MiscPdbInfo;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.invalid_objects_t;
import oracle.upgrade.commons.pojos.Action;

/**
 * Warns when the container holds invalid objects before the job: invalid objects of the
 * Oracle-maintained schemas and of the user schemas, counted when the container was inspected.
 * They should be recompiled (or dropped) first, so that the ones the job leaves invalid can be
 * told apart.
 */
@CheckInfo(contact = "check_owner_a", fixable = false, lastModified = "12/17/20")
public class invalid_objects_exist<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public invalid_objects_exist(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        final MiscPdbInfo pdbInfo = engine.getPdbInfo(conName);
        if (pdbInfo == null || pdbInfo.invalidObjectDetails == null) {
            return Action.newJavaResult("SUCCESS");
        }
        final invalid_objects_t invalidObjects = pdbInfo.invalidObjectDetails;
        final long total = invalidObjects.inv_ora_obj_cnt + invalidObjects.inv_usr_obj_cnt;
        if (total <= 0) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(DELIMITER_CHAR,
                String.valueOf(total),
                String.valueOf(invalidObjects.inv_ora_obj_cnt),
                String.valueOf(invalidObjects.inv_usr_obj_cnt)));
    }
}
