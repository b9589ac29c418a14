/*
 * Warning-only check of the SYSTEM and SYSAUX tablespaces that are dictionary managed. It lists
 * their table, index, LOB, cluster and partition segments whose max_extents is not the UNLIMITED
 * value, and also flags those tablespaces whose own max extents is not UNLIMITED. The report joins
 * four fields with ":_:": the quoted tablespace list, the UNLIMITED number, an optional row-limit
 * message and a serialized table of at most 25 segments.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Tablespace;

@CheckInfo(contact = "bspeckha",
        fixable = false,
        lastModified = "12/08/21"
)
public class max_extents<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    // max_extents value that stands for UNLIMITED.
    private static final int UNLIMITED = 2147483645;

    /**
     * Caps the rows in the segment table; the full row count still appears in the limit message.
     */
    private static final int maxRowsToShow = 25;

    // Tablespaces checked for dictionary managed extents
    private static final List<String> tablespacesToProcess =
            Arrays.asList("SYSTEM", "SYSAUX");

    public max_extents(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);

        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = CommonRunScope.ALL;
        // The delimiter is concatenated into SQL results and later passed to String.split, which
        // treats it as a regex; ":_:" contains no regex metacharacters.
        DELIMITER_CHAR = ":_:";
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws SQLException {

        final List<Tablespace> dictionaryTablespaces = getDictionaryManagedTablespaces(conName);

        // With no dictionary-managed SYSTEM or SYSAUX tablespace, there is nothing to check.
        if (dictionaryTablespaces.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }

        // Builds the SQL IN list; for example, both tablespaces give 'SYSTEM','SYSAUX'. The same
        // string is also returned in the report.
        final String tsClause = dictionaryTablespaces.stream()
                .map(Tablespace::getName)
                .map(ts -> String.format("'%s'", ts))
                .collect(Collectors.joining(","));

        // Do not display the segments whose max extents are UNLIMITED.
        final String segmentQuery =
                String.format(
                        String.join(Constants.NEW_LINE,
                                "select owner || '%s' ||",
                                "       segment_name || '%s' ||",
                                "       max_extents || '%s' ||",
                                "       (max_extents-extents)",
                                "from sys.dba_segments",
                                "where tablespace_name in (%s) and",
                                "      segment_type in ('TABLE', 'NESTED TABLE', 'INDEX', 'LOBSEGMENT',",
                                "                       'CLUSTER', 'TABLE PARTITION', 'INDEX PARTITION') and",
                                "      max_extents != %s",
                                "order by (max_extents-extents) asc;"),
                        DELIMITER_CHAR,
                        DELIMITER_CHAR,
                        DELIMITER_CHAR,
                        tsClause,
                        UNLIMITED
                );
        // Rows come sorted by spare extents, lowest first, so the 25-row limit keeps the segments
        // closest to their limit.
        final List<String> segmentsToFix = sql.quickSQL(conName, segmentQuery);

        // Tablespaces whose max extents are not UNLIMITED, e.g. SYSAUX:_:10240
        final List<String> tablespacesToFix = new ArrayList<>();
        for (Tablespace ts : dictionaryTablespaces) {
            long maxExtents = ts.getMaxExtents();
            // Example: a tablespace with max extents 10240 is added as "SYSAUX:_:10240".
            if (maxExtents != UNLIMITED) {
                tablespacesToFix.add(String.format("%s%s%s", ts.getName(), DELIMITER_CHAR,
                        maxExtents));
            }
        }

        // Passes only when neither segments nor tablespaces need attention.
        if (tablespacesToFix.isEmpty() && segmentsToFix.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }

        final List<String> checkSegmentList = segmentsToFix.stream()
                .limit(maxRowsToShow)
                .map(row -> {
                    // Query fields are owner, segment name, max_extents and spare extents; field 2
                    // is dropped to match the three-column header. Example: "SYS:_:T1:_:100:_:5"
                    // becomes "SYS:_:T1:_:5".
                    final String[] parts = row.split(DELIMITER_CHAR);
                    return String.format("%s%s%s%s%s", parts[0], DELIMITER_CHAR, parts[1],
                            DELIMITER_CHAR, parts[3]);
                })
                .collect(Collectors.toList());

        String segmentTableStr = engine.serializeTable(
                checkSegmentList,
                DELIMITER_CHAR,
                String.format("Segment Owner%sSegment Name%sExtents Available", DELIMITER_CHAR,
                        DELIMITER_CHAR));

        // The message appears only when rows are cut; for example, 40 rows gives a message about
        // showing 25 of 40. Otherwise the field is empty but still delimited.
        String limitMsg = segmentsToFix.size() > maxRowsToShow ?
                lang.txt("ME_LIMIT_ROWS_MSG", maxRowsToShow, segmentsToFix.size()) : "";

        return Action.newJavaResult(tsClause + DELIMITER_CHAR +
                UNLIMITED + DELIMITER_CHAR +
                limitMsg + DELIMITER_CHAR +
                segmentTableStr);
    }

    // Get all dictionary managed tablespaces
    private List<Tablespace> getDictionaryManagedTablespaces(String conName) {
        // Keeps tablespaces that are not locally managed and whose name exactly matches one of the
        // two listed names.
        return engine.tablespaces(conName)
                .stream()
                .filter(ts -> !ts.isLocallyManaged())
                .filter(ts -> tablespacesToProcess.contains(ts.getName()))
                .collect(Collectors.toList());
    }
}
