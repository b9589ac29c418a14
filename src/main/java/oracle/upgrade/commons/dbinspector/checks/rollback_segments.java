/*
 * Collects problem rows from two sources into one three-column table. The first source is rollback
 * segments whose status is NEEDS RECOVERY or PARTLY AVAILABLE. The second applies only under
 * manual undo management: one synthetic row is added when no segment other than SYSTEM is online.
 * Every row, and the header, separates its columns with COL so serializeTable can split them. An
 * empty row list gives SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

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
 * Fails when a rollback segment of the container needs recovery or is partly available, or when
 * the container runs with manual undo management and has no online rollback segment besides
 * SYSTEM: the job could not run its transactions.
 */
@CheckInfo(contact = "bjones", fixable = false, lastModified = "09/12/2019")
public class rollback_segments<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * The column separator is shared by the query's concatenation, the synthetic row and the
     * header, so all three stay aligned when this value changes.
     */
    private static final String COL = "@";

    public rollback_segments(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        final List<String> rows = new ArrayList<>();
        for (String row : sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "SELECT segment_name || '" + COL + "' || tablespace_name || '" + COL + "' || status",
                "FROM sys.dba_rollback_segs",
                "WHERE status IN ('NEEDS RECOVERY', 'PARTLY AVAILABLE')",
                "ORDER BY segment_name;"))) {
            // Blank lines returned by quickSQL are skipped. DELIMITER_CHAR is replaced by a space
            // so a row cannot carry the delimiter that result strings use to separate message
            // data.
            if (!row.trim().isEmpty()) {
                rows.add(row.trim().replace(DELIMITER_CHAR, " "));
            }
        }

        final String undoManagement = engine.db_undo(conName);
        // A null setting, or any setting other than MANUAL (compared trimmed and ignoring case),
        // skips the online count entirely.
        if (undoManagement != null && undoManagement.trim().equalsIgnoreCase("MANUAL")) {
            final String online = sql.simpleQuery(conName, String.join(Constants.NEW_LINE,
                    "SELECT COUNT(*) FROM sys.dba_rollback_segs",
                    "WHERE status = 'ONLINE' AND segment_name <> 'SYSTEM';"));
            // A null count is handled like zero. The added row "N/A@N/A@NO ONLINE ROLLBACK
            // SEGMENT" fills the same three columns as a segment row, with the reason in the
            // Status column.
            if (online == null || online.trim().equals("0")) {
                rows.add(String.join(COL, "N/A", "N/A", "NO ONLINE ROLLBACK SEGMENT"));
            }
        }

        if (rows.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        // The header lists the same three columns, in the same order the query concatenates them.
        return Action.newJavaResult(engine.serializeTable(rows, COL,
                String.join(COL, "Rollback Segment", "Tablespace", "Status")));
    }
}
