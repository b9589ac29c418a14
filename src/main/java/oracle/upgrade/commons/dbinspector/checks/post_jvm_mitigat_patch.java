package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CheckUtils;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * After the job, the post-upgrade twin of jvm_mitigation_patch: when its fixup enabled Java
 * development for the job and the mitigation package is still installed, Java development is to
 * be disabled again. The fixup disables it.
 */
@CheckInfo(contact = "check_owner_b", fixable = true, lastModified = "03/10/21")
public class post_jvm_mitigat_patch<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public post_jvm_mitigat_patch(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.WARNING;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // only when the fixup of jvm_mitigation_patch enabled Java development
        if (!CheckUtils.fixupWasSuccessful(getJob(), jvm_mitigation_patch.class, conName)
                || !jvm_mitigation_patch.isMitigationInstalled(sql, conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(conName);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        final String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_JAVA_DEV.DISABLE;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
