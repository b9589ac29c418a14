package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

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
 * Fails when a daylight saving time (time zone file) upgrade window is still open in the
 * container (DST_UPGRADE_STATE is not NONE). A prepare window is closed by the fixup; an upgrade
 * window must be completed with DBMS_DST by the user.
 */
@CheckInfo(contact = "dev_echo", fixable = true, lastModified = "02/12/19")
public class pending_dst_session<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public pending_dst_session(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        final String state = sql.simpleQuery(conName,
                "SELECT property_value FROM sys.database_properties WHERE property_name = 'DST_UPGRADE_STATE';");
        if (state == null || state.trim().isEmpty() || state.trim().equalsIgnoreCase("NONE")) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(DELIMITER_CHAR, conName, state.trim()));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Only a prepare window can be ended safely; an upgrade window is left to the user
        final String fixUpCode = engine.assemble(
                "DECLARE",
                "  dst_state  VARCHAR2(30);",
                "BEGIN",
                "  SELECT property_value INTO dst_state FROM sys.database_properties",
                "  WHERE property_name = 'DST_UPGRADE_STATE';",
                "  IF (dst_state = 'PREPARE') THEN",
                "    SYS.DBMS_DST.END_PREPARE;",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
