/*
 * Detects and removes leftover Oracle Text shadow indexes in a container. checkCode runs only when
 * the container has the CONTEXT component. It wraps SHADOW_QUERY in a SELECT that joins owner,
 * base index and shadow index with '@', and returns the rows as a table. fixUpCode runs the same
 * query inside a PL/SQL loop and drops the shadow of each base index. Because both methods share
 * SHADOW_QUERY, the fixup acts on exactly the indexes the check reports.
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
import oracle.upgrade.commons.pojos.Component;

/**
 * Warns when Oracle Text shadow indexes (RIO$ indexes left by an online re-creation that did not
 * complete) exist in the container: the Oracle Text scripts of the job may fail on them. The
 * fixup drops the shadow index of each index that has one.
 */
@CheckInfo(contact = "check_owner_b", fixable = true, lastModified = "03/10/21")
public class ctx_shadow_index<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * Column separator for the rows built in SQL and for the table header.
     */
    private static final String COL = "@";

    /**
     * Shadow index (RIO$ followed by the id of the index it shadows) and the index it shadows
     */
    private static final String SHADOW_QUERY = String.join(Constants.NEW_LINE,
            "  SELECT s.idx_owner AS owner, b.idx_name AS base_name, s.idx_name AS shadow_name",
            "  FROM ctxsys.ctx_indexes s, ctxsys.ctx_indexes b",
            "  WHERE s.idx_name LIKE 'RIO$%'",
            "  AND b.idx_owner = s.idx_owner",
            "  AND TO_CHAR(b.idx_id) = REGEXP_SUBSTR(s.idx_name, '[0-9]+', 5)");

    /**
     * Fixable, WARNING severity, precheck stage, every run scope, in the root and in PDBs;
     * introducedInRelease is V122.
     */
    public ctx_shadow_index(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Without Oracle Text there is no CTXSYS dictionary to query, so the check passes before
        // any SQL runs.
        if (!engine.hasComponent(conName, Component.CompId.CONTEXT)) {
            return Action.newJavaResult("SUCCESS");
        }
        final List<String> rows = new ArrayList<>();
        // The outer SELECT concatenates the three query columns into one string per row, for
        // example APP@DOCS_IDX@RIO$1234. ORDER BY 1 sorts on that whole string, so rows are
        // ordered by owner first.
        for (String row : sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "SELECT owner || '" + COL + "' || base_name || '" + COL + "' || shadow_name FROM (",
                SHADOW_QUERY,
                ") ORDER BY 1;"))) {
            // Blank output lines are skipped. Any DELIMITER_CHAR inside a value is replaced with a
            // space so it cannot split the result message.
            if (!row.trim().isEmpty()) {
                rows.add(row.trim().replace(DELIMITER_CHAR, " "));
            }
        }
        // No shadow index was found, so there is nothing to warn about.
        if (rows.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(engine.serializeTable(rows, COL,
                String.join(COL, "Owner", "Index", "Shadow Index")));
    }

    /**
     * The block loops over SHADOW_QUERY and calls DROP_SHADOW_INDEX with the double-quoted owner
     * and base index name, for example "APP"."DOCS_IDX". The base index, not the RIO$ name,
     * selects which shadow is dropped. Quoting keeps names in the exact case stored in the
     * dictionary.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        final String fixUpCode = engine.assemble(
                "BEGIN",
                "  FOR shadow IN (",
                SHADOW_QUERY,
                "  ) LOOP",
                "    CTXSYS.CTX_DDL.DROP_SHADOW_INDEX('\"' || shadow.owner || '\".\"' || shadow.base_name || '\"');",
                "  END LOOP;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
