/*
 * Finds the temporary tablespaces that SYS uses which have no temp file. It runs one dictionary
 * query in the given container and fails with a one-column table of those tablespace names. SYS's
 * temporary tablespace is matched either directly or, when its name is a tablespace group, through
 * each member of that group. It passes with SUCCESS when the query returns no names.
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
 * Fails when the temporary tablespace of SYS, or a tablespace of the group it names, has no
 * temp file at all. tempts_alloffline covers temp files that exist but are offline.
 */
@CheckInfo(contact = "bjones", fixable = false, lastModified = "09/12/2019")
public class tempts_notempfile<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * The check runs at prechecks with severity ERROR, in every run scope and inside PDBs; it has
     * no fixup.
     */
    public tempts_notempfile(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
    public Action checkCode(String oh, String conName) throws SQLException {
        // the temporary tablespace of SYS itself, or each member of the group it names
        final List<String> noTempFile = new ArrayList<>();
        // The IN branch covers a SYS temporary tablespace setting that names a tablespace group:
        // no tablespace carries the group's name, so the first branch alone would match nothing.
        // NOT EXISTS keeps only tablespaces with no row at all in dba_temp_files.
        for (String ts : sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "SELECT t.tablespace_name FROM sys.dba_tablespaces t",
                "WHERE t.contents = 'TEMPORARY'",
                "AND (t.tablespace_name = (SELECT temporary_tablespace FROM sys.dba_users WHERE username = 'SYS')",
                "     OR t.tablespace_name IN (SELECT g.tablespace_name FROM sys.dba_tablespace_groups g",
                "                              WHERE g.group_name = (SELECT temporary_tablespace FROM sys.dba_users",
                "                                                    WHERE username = 'SYS')))",
                "AND NOT EXISTS (SELECT 1 FROM sys.dba_temp_files f WHERE f.tablespace_name = t.tablespace_name)",
                "ORDER BY t.tablespace_name;"))) {
            // Blank rows from the query result are dropped, so an empty or whitespace-only result
            // counts as no finding.
            if (!ts.trim().isEmpty()) {
                noTempFile.add(ts.trim().replace(DELIMITER_CHAR, " "));
            }
        }
        if (noTempFile.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        // Each row is one table cell; with null as the column separator, every tablespace becomes
        // a single-column row under the "Tablespace" header.
        return Action.newJavaResult(engine.serializeTable(noTempFile, null, "Tablespace"));
    }
}
