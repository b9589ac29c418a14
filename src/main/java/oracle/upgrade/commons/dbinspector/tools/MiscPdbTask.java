/*
 * Collects the report details of one container in three queries and returns them as a MiscPdbInfo.
 * The first query returns a single '#'-joined row of database settings, split into the six string
 * fields. The second counts encrypted tablespaces and columns to set the TDE flag. The third
 * groups invalid objects by owner and sorts them into database-maintained and user owners with
 * running totals. Missing or short rows become empty strings or zero counts rather than errors.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;

/**
 * Reads the details of a container that the reports and the checks use ({@link MiscPdbInfo}): the
 * settings of the database in one query, then whether it uses encryption and its invalid objects
 * per owner.
 *
 * @param <CONFIG> configuration of the job
 */
public class MiscPdbTask<CONFIG extends CommonConfig> implements Callable<MiscPdbInfo> {

    /**
     * Field separator for the single-row queries; it must not appear in any value read.
     */
    private static final String DELIMITER = "#";

    private final String conName;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final Language lang = Language.getInstance();

    public MiscPdbTask(Container container, CONFIG config, UpgLogger logger, ExecuteSql sql) {
        // The container name used for every query depends on the current stage.
        this.conName = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(config, container);
        this.logger = logger;
        this.sql = sql;
    }

    @Override
    public MiscPdbInfo call() throws Exception {
        // Fields come out in the order the MiscPdbInfo constructor takes them. The read-only flag
        // becomes TRUE or FALSE, and the edition is EE when v$option reports Enterprise Edition as
        // TRUE, otherwise SE.
        final String query = String.join(" ",
                "SELECT (SELECT value FROM sys.v$parameter WHERE name = 'db_block_size')",
                "|| '" + DELIMITER + "' || SYS_CONTEXT('USERENV', 'CON_ID')",
                "|| '" + DELIMITER + "' || (SELECT version FROM sys.v$timezone_file)",
                "|| '" + DELIMITER + "' || (SELECT log_mode FROM sys.v$database)",
                "|| '" + DELIMITER + "' || (SELECT DECODE(open_mode, 'READ ONLY', 'TRUE', 'FALSE') FROM sys.v$database)",
                "|| '" + DELIMITER + "' || (SELECT DECODE(COUNT(*), 0, 'SE', 'EE') FROM sys.v$option",
                "   WHERE parameter = 'Enterprise Edition' AND value = 'TRUE')",
                "FROM sys.dual;");
        final List<String> rows = sql.quickSQL(conName, query);
        // An empty result is treated as an empty row, so every field below becomes "".
        final String row = rows.isEmpty() ? "" : rows.get(0);
        // The -1 limit keeps trailing empty fields. For example "8192#3##ARCHIVELOG#FALSE#EE"
        // gives six fields, with "" for the time zone.
        final String[] cols = row.split(DELIMITER, -1);
        final MiscPdbInfo info = new MiscPdbInfo(col(cols, 0), col(cols, 1), col(cols, 2), col(cols, 3),
                col(cols, 4), col(cols, 5), readTdeUsage(), readInvalidObjects());
        logger.info(lang.entxt("LOG_TWO_VALUES", conName, info));
        return info;
    }

    /**
     * @return true when the container has encrypted tablespaces or encrypted columns
     * @throws Exception if the query fails
     */
    private boolean readTdeUsage() throws Exception {
        final String query = String.join(" ",
                "SELECT (SELECT COUNT(*) FROM sys.v$encrypted_tablespaces)",
                "+ (SELECT COUNT(*) FROM sys.dba_encrypted_columns)",
                "FROM sys.dual;");
        final List<String> rows = sql.quickSQL(conName, query);
        // True only when the sum of encrypted tablespaces and encrypted columns is above zero; no
        // row or an unparsable count gives false.
        return !rows.isEmpty() && toLong(rows.get(0)) > 0;
    }

    /**
     * @return the invalid objects of the container per owner, split into the owners the database
     * maintains and the user owners
     * @throws Exception if the query fails
     */
    private invalid_objects_t readInvalidObjects() throws Exception {
        // Each row reads "OWNER#count#ORA" or "OWNER#count#USR". The flag is ORA when the owner is
        // in the list of database-maintained users.
        final String query = String.join(Constants.NEW_LINE,
                "SELECT owner || '" + DELIMITER + "' || COUNT(*) || '" + DELIMITER + "' ||",
                "       CASE WHEN owner IN (" + Constants.ORACLE_MAINTAINED_USER_EXECUTE_SQL + ")",
                "            THEN 'ORA' ELSE 'USR' END",
                "  FROM sys.dba_objects WHERE status = 'INVALID'",
                " GROUP BY owner ORDER BY owner;");
        long oraCount = 0L;
        long usrCount = 0L;
        final List<inv_objs_by_owner_t> oraOwners = new ArrayList<>();
        final List<inv_objs_by_owner_t> usrOwners = new ArrayList<>();
        for (String row : sql.quickSQL(conName, query)) {
            final String[] cols = row.split(DELIMITER, -1);
            // Rows with fewer than three fields are skipped rather than counted.
            if (cols.length < 3) {
                continue;
            }
            final inv_objs_by_owner_t owner = new inv_objs_by_owner_t(cols[0].trim(), toLong(cols[1]));
            // Any flag other than ORA, including an empty one, is counted as a user owner.
            if (cols[2].trim().equals("ORA")) {
                oraCount += owner.inv_obj_cnt;
                oraOwners.add(owner);
            } else {
                usrCount += owner.inv_obj_cnt;
                usrOwners.add(owner);
            }
        }
        return new invalid_objects_t(oraCount, usrCount, oraOwners, usrOwners);
    }

    /**
     * Unparsable text yields 0 instead of an exception, so a bad count never fails the task.
     */
    private static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * An index past the end of the split row gives "" instead of an exception.
     */
    private static String col(String[] cols, int idx) {
        return idx < cols.length ? cols[idx].trim() : "";
    }
}
