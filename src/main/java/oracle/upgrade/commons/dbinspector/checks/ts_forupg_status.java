/*
 * Checks that SYSTEM, SYSAUX, the undo tablespace and the default tablespaces of registry schemas
 * are all ONLINE, and can fix those that are not. One shared query drives both parts. The check
 * wraps that query to report name and status as a two-column table. The fixup loops over the same
 * query in PL/SQL, so it acts on exactly the tablespaces the check reported. Temporary tablespaces
 * are left out of both.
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
 * Fails when a tablespace the job writes to is not online and read write: SYSTEM, SYSAUX, the
 * undo tablespace in use and the default tablespaces of the schemas of the registry components.
 * The fixup brings each of them online and read write.
 */
@CheckInfo(contact = "bjones", fixable = true, lastModified = "09/12/2019")
public class ts_forupg_status<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * Joins tablespace name and status into one string per row, and is passed to serializeTable as
     * the column separator. The header "Tablespace@Status" therefore yields two columns, and a row
     * such as "SYSAUX@OFFLINE" fills them.
     */
    private static final String COL = "@";

    /**
     * The permanent and undo tablespaces the job needs, with their status
     */
    private static final String TABLESPACES_NOT_ONLINE = String.join(Constants.NEW_LINE,
            "  SELECT t.tablespace_name, t.status FROM sys.dba_tablespaces t",
            "  WHERE t.status <> 'ONLINE'",
            "  AND t.contents <> 'TEMPORARY'",
            "  AND (t.tablespace_name IN ('SYSTEM', 'SYSAUX')",
            "       OR t.tablespace_name = (SELECT UPPER(p.value) FROM sys.v$parameter p WHERE p.name = 'undo_tablespace')",
            "       OR t.tablespace_name IN (SELECT u.default_tablespace FROM sys.dba_users u",
            "                                WHERE u.username IN (SELECT r.schema FROM sys.dba_registry r)))");

    /**
     * The check runs at prechecks with severity ERROR, in every run scope and inside PDBs, and
     * offers a fixup.
     */
    public ts_forupg_status(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
        final List<String> rows = new ArrayList<>();
        // Wrapping the shared query as an inline view lets it keep its two columns for the fixup,
        // while the check gets one concatenated string per row, sorted by that string.
        for (String row : sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "SELECT tablespace_name || '" + COL + "' || status FROM (",
                TABLESPACES_NOT_ONLINE,
                ") ORDER BY 1;"))) {
            // Blank rows are dropped, so an empty result means every listed tablespace is ONLINE.
            if (!row.trim().isEmpty()) {
                rows.add(row.trim().replace(DELIMITER_CHAR, " "));
            }
        }
        if (rows.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(engine.serializeTable(rows, COL, "Tablespace" + COL + "Status"));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The undo tablespace is compared with UPPER of the parameter value, so a lower-case
        // undo_tablespace setting still matches. READ ONLY tablespaces are made READ WRITE and any
        // other non-ONLINE status is brought ONLINE. Names are double-quoted so their exact case
        // is used.
        final String fixUpCode = engine.assemble(
                "BEGIN",
                "  FOR ts IN (",
                TABLESPACES_NOT_ONLINE,
                "  ) LOOP",
                "    IF (ts.status = 'READ ONLY') THEN",
                "      EXECUTE IMMEDIATE 'ALTER TABLESPACE \"' || ts.tablespace_name || '\" READ WRITE';",
                "    ELSE",
                "      EXECUTE IMMEDIATE 'ALTER TABLESPACE \"' || ts.tablespace_name || '\" ONLINE';",
                "    END IF;",
                "  END LOOP;",
                "END;",
                "/");
        // The block ends with "/" on its own line, so it is handed over as a complete PL/SQL
        // script to run.
        return Action.newPlSqlAction(fixUpCode);
    }
}
