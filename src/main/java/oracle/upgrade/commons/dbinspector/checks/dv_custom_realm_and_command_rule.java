/*
 * Runs two queries against the Database Vault views of one container and turns each non-blank
 * result into a Type/Name row. The rows come back as a table built by the engine, or as SUCCESS
 * when there are none. It calls dv_enabled.isDvEnabled first, so the dvsys views are queried only
 * when Vault is on. Stage, severity and scope are fixed in the constructor on inherited fields.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
 * When Database Vault is enabled, warns about the enabled realms and command rules that the user
 * created (not Oracle supplied): they may block the statements the job runs on the objects they
 * protect, and should be disabled for the time of the job.
 */
@CheckInfo(contact = "check_owner_b", fixable = false, lastModified = "03/10/21")
public class dv_custom_realm_and_command_rule<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * Separates the Type and Name cells in every row and in the header given to serializeTable.
     */
    private static final String COL = "@";

    public dv_custom_realm_and_command_rule(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
    public Action checkCode(String oh, String conName) throws SQLException {
        // Without Vault the dvsys views are never queried and the check passes.
        if (!dv_enabled.isDvEnabled(sql, conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        final List<String> rows = new ArrayList<>();
        // Lists only user-created realms that are not disabled, sorted by name; each string
        // returned by quickSQL becomes at most one row.
        for (String realm : sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "SELECT name FROM dvsys.dba_dv_realm",
                "WHERE oracle_supplied = 'NO' AND enabled <> 'N'",
                "ORDER BY name;"))) {
            if (!realm.trim().isEmpty()) {
                // Trims the name and turns any DELIMITER_CHAR inside it into a space, e.g. realm
                // "HR Realm" gives "REALM@HR Realm".
                rows.add("REALM" + COL + realm.trim().replace(DELIMITER_CHAR, " "));
            }
        }
        // The command and the object it guards are joined in SQL: command SELECT on HR.EMP gives
        // "SELECT HR.EMP".
        for (String rule : sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "SELECT command || ' ' || object_owner || '.' || object_name FROM dvsys.dba_dv_command_rule",
                "WHERE oracle_supplied = 'NO' AND enabled <> 'N'",
                "ORDER BY command, object_owner, object_name;"))) {
            if (!rule.trim().isEmpty()) {
                rows.add("COMMAND RULE" + COL + rule.trim().replace(DELIMITER_CHAR, " "));
            }
        }
        // Vault is on but has no enabled custom realm or rule, so the check passes instead of
        // reporting an empty table.
        if (rows.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(engine.serializeTable(rows, COL, "Type" + COL + "Name"));
    }
}
