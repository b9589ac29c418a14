package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;

/**
 * Warns when the JavaVM mitigation patch is installed in the container (package DBMS_JAVA_DEV):
 * while it keeps Java development disabled, the JavaVM scripts of the job can not load their
 * classes. The fixup enables Java development; post_jvm_mitigat_patch disables it again after
 * the job.
 */
@CheckInfo(contact = "check_owner_b", fixable = true, lastModified = "03/10/21")
public class jvm_mitigation_patch<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public jvm_mitigation_patch(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = CommonRunScope.ALL;
    }

    /**
     * @return true when the mitigation package of the JavaVM is installed in the container
     */
    static boolean isMitigationInstalled(final ExecuteSql sql, final String conName) throws SQLException {
        final String count = sql.simpleQuery(conName, String.join(Constants.NEW_LINE,
                "SELECT COUNT(*) FROM sys.dba_objects",
                "WHERE owner = 'SYS' AND object_name = 'DBMS_JAVA_DEV' AND object_type = 'PACKAGE';"));
        return count != null && !count.trim().equals("0");
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        if (!engine.hasComponent(conName, Component.CompId.JAVAVM) || !isMitigationInstalled(sql, conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(conName);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        final String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_JAVA_DEV.ENABLE;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
