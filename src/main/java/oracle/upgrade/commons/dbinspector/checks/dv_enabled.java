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

/**
 * When Database Vault is enabled in the container, SYS must hold the DV_PATCH_ADMIN role for the
 * dictionary scripts of the job to run. Only the Database Vault owner can grant it, so there is
 * no fixup.
 */
@CheckInfo(contact = "check_owner_b", fixable = false, lastModified = "03/10/21")
public class dv_enabled<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public dv_enabled(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.ALL;
    }

    /**
     * @return true when Database Vault is enabled in the container
     */
    static boolean isDvEnabled(final ExecuteSql sql, final String conName) throws SQLException {
        final String value = sql.simpleQuery(conName,
                "SELECT value FROM sys.v$option WHERE parameter = 'Oracle Database Vault';");
        return value != null && value.trim().equalsIgnoreCase("TRUE");
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        if (!isDvEnabled(sql, conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        final String granted = sql.simpleQuery(conName,
                "SELECT COUNT(*) FROM sys.dba_role_privs WHERE grantee = 'SYS' AND granted_role = 'DV_PATCH_ADMIN';");
        if (granted != null && !granted.trim().equals("0")) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(conName);
    }
}
