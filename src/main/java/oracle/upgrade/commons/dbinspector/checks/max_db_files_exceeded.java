/*
 * Pre-upgrade check that decides whether the db_files parameter leaves room for the data files the
 * upgrade will add, and can raise it. checkCode takes one of two paths by work option. For an
 * in-place upgrade of a CDB where local undo will be turned on, it adds one file per entry from
 * getPdbStatusFromCDB. Otherwise it plugs in: it sums each listed PDB's source data files, plus
 * one undo file for each PDB with none when the target uses local undo, and compares against the
 * target CDB. Only the in-place path stores the new minimum in the job context, where fixUpCode
 * reads it back. A failure returns four '#'-separated fields.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM116;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "bspeckha",
        fixable = true,
        lastModified = "04/20/22",
        isFixableBoth = true
)
public class max_db_files_exceeded extends UpgradeCheck {
    public max_db_files_exceeded(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        // Fixable only for in-place upgrades, because only inPlaceCase stores the db_files value
        // that fixUpCode needs.
        fixable = uc.getWorkOption().isInPlaceUpgrade();
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;

        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOPATCH;
        includedForSameVersionDeploy = true;
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws SQLException, IOException, COM116 {

        WorkOption workOption = uc.getWorkOption();
        // In-place upgrades measure the current database, while every other work option measures
        // the target CDB the PDBs are plugged into.
        if (workOption.isInPlaceUpgrade()) {
            return inPlaceCase(conName);
        }
        return pluginCase(conName, workOption);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
            throws IOException {

        // When run is false nothing is written to the pfiles, but a Java fix action is still
        // returned.
        if (run) {
            // The check stored the new minimum value in the job context,
            // so it is expected to be present here.
            String newMinValue =
                    this.<String> getJobContext(ContextValues.db_files)
                            .orElseThrow(IllegalStateException::new);

            // Set the value for both during and after the upgrade.
            engine.fixUpPfile("db_files", newMinValue, PFileOperation.UPDATE_OR_ADD,
                    PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("db_files", newMinValue, PFileOperation.UPDATE_OR_ADD,
                    PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }

    private Action inPlaceCase(String conName)
            throws SQLException {

        // A non-CDB passes here without counting any files.
        if (!uc.isCdb()) {
            return Action.newJavaResult("SUCCESS");
        }

        // When the container already has local undo, no new undo files are expected, so the check
        // passes.
        if (engine.isLocalUndoEnabled(conName)) {
            return Action.newJavaResult("SUCCESS");
        }

        // If the option to inplace enable local undo is on, then we need to check for
        // how increase the value with the extra undo files.
        if (!uc.isEnableLocalUndo()) {
            return Action.newJavaResult("SUCCESS");
        }

        // One extra file is counted per entry from getPdbStatusFromCDB; for example, three entries
        // add 3.
        int extraFiles = db.getPdbStatusFromCDB().size();
        int filesInUse = getDatafileCount(sql);
        // A db_files value already in the during-upgrade pfile wins over the live v$parameter
        // value. The orElse argument is evaluated either way, so the v$parameter query always
        // runs.
        int currentDbFilesParam =
                engine.getParamFromPFileOpt("db_files", PFileScope.DURING_UPGRADE)
                        .map(Integer::valueOf)
                        .orElse(getDbFilesParamValue(sql));

        // Example: 200 data files in use plus 3 extra gives 203. A current value of 200 fails,
        // while 203 or more passes because the test is >=.
        int newMinValue = filesInUse + extraFiles;
        if (currentDbFilesParam >= newMinValue) {
            return Action.newJavaResult("SUCCESS");
        }

        // Stored as a string under db_files; fixUpCode reads it with orElseThrow, so it must be
        // present when the fix runs.
        addJobContext(ContextValues.db_files, String.valueOf(newMinValue));

        // Display message to user
        return Action.newJavaResult(uc.getSID() + "#" + newMinValue + "#" +
                "N/A" + "#" + currentDbFilesParam);
    }

    private Action pluginCase(String conName, WorkOption workOption)
            throws SQLException, COM116 {

        // Without a reachable target CDB there is nothing to compare against, so the check passes.
        if (engine.targetCdbUnavailable()) {
            return Action.newJavaResult("SUCCESS");
        }

        String targetCdb = uc.getTargetCdb();

        // List of PDB's to be plugged into the target container.
        int sizeOfPdbList = uc.getPdbList().size();

        // Keys are upper-cased container names, each mapped to its data file count and undo file
        // count from the source.
        final Map<String, DbFileDetails> dbFileMap = genMapForDb(conName, workOption);

        final Database targetDb = Database.useTargetCDB(logger, uc, stage.name());
        final boolean targetCdbUsesLocalUndo = targetDb.isLocalUndoEnabled(null);

        int totalDataFilesToPlugIn = 0;
        for (Container c : uc.getPdbList()) {
            // The PDB name is upper-cased to match the map keys. Each listed PDB is expected to
            // have a row in the map, since fileDetails is read without a null check.
            DbFileDetails fileDetails = dbFileMap.get(c.getName().toUpperCase());
            totalDataFilesToPlugIn += fileDetails.fileCount;

            // Take into account creation of undo files when target CDB has local undo enabled.
            if (targetCdbUsesLocalUndo && fileDetails.undoFileCount == 0 /*no undo done*/) {
                // Example: a target with local undo and a PDB of 10 files with 0 undo files adds
                // 11; a PDB that already has an undo file adds just its 10.
                totalDataFilesToPlugIn++;
            }
        }

        final ExecuteSql targetCdbSql = ExecuteSql.execFromTargetCDB(logger, uc);
        // Files in use and the db_files value are both read from the target CDB, because the
        // plugged-in PDBs will count against its limit.
        int filesInUse = getDatafileCount(targetCdbSql);
        int currentDbFilesParam = getDbFilesParamValue(targetCdbSql);
        // Example: 500 files on the target plus 40 to plug in gives 540. A db_files of 512 fails
        // and is reported with the PDB count.
        int newMinValue = filesInUse + totalDataFilesToPlugIn;

        if (currentDbFilesParam >= newMinValue) {
            return Action.newJavaResult("SUCCESS");
        }

        // Display message to user
        return Action.newJavaResult(targetCdb + "#" + newMinValue + "#" +
                sizeOfPdbList + "#" + currentDbFilesParam);
    }

    /**
     * Builds the per-container file-count map from the source. The SQL is chosen by work option
     * and by whether the container is a cloned non-CDB, and every row is shaped
     * NAME#count#undoCount for genMapFromQuery.
     */
    private Map<String, DbFileDetails> genMapForDb(String conName,
            WorkOption workOption)
            throws SQLException, COM116 {

        // Use the unplug query only when the source is not a cloned non-CDB.
        boolean noncdbRelocate = UpgradeUtilities.getClonedDB(engine.getContainer(conName), uc)
                .map(ClonedDB::isNonCDB)
                .orElse(false);

        final String sourceFileQuery;
        // An unplug from a container that is not a cloned non-CDB groups counts per PDB name from
        // v$pdbs; every other case yields one row labelled with conName.
        if (workOption.isUnplug() && !noncdbRelocate) {
            //noinspection unchecked,rawtypes
            String excludeSeedParam =
                    (String) Utilities.getExcludeSeedParam(uc.getSourceVersion())
                            .orElse(null);

            // When the source version has an exclude-seed parameter, the session sets it to FALSE
            // first; otherwise that first line is empty. The undo count sums tablespaces whose
            // contents are UNDO.
            sourceFileQuery = String.join(Constants.NEW_LINE,
                    excludeSeedParam != null
                            ? String.format("ALTER SESSION SET %s=FALSE;", excludeSeedParam)
                            : "",
                    "select p.name || '" + "#" + "' || count(*) || '" + "#"
                            + "' || sum(decode(t2.contents, 'UNDO', 1, 0))",
                    "from sys.v$datafile df, sys.v$pdbs p, sys.v$tablespace t1, sys.cdb_tablespaces t2",
                    "where df.con_id = p.con_id and",
                    "      df.ts# = t1.ts# and",
                    "      df.con_id = t1.con_id and",
                    "      t1.name = t2.tablespace_name and",
                    "      t1.con_id = t2.con_id",
                    "group by p.name;"
            );
        } else {
            // Counts all data files visible to the session under the label conName, joining to
            // dba_tablespaces rather than cdb_tablespaces.
            sourceFileQuery = String.join(Constants.NEW_LINE,
                    "select '" + conName + "' || '" + "#"
                            + "' || count(*) || '" + "#"
                            + "' || sum(decode(t2.contents, 'UNDO', 1, 0))",
                    "from sys.v$datafile df, sys.v$tablespace t1, sys.dba_tablespaces t2",
                    "where df.ts# = t1.ts# and",
                    "      t1.name = t2.tablespace_name;"
            );
        }

        // Use that to build a map of (container name -> file & undo file count).
        return genMapFromQuery(sql.quickSQL(sourceFileQuery));
    }

    /**
     * Counts v$datafile rows through whichever ExecuteSql is passed, so the same method serves
     * both the source session and the target CDB session. Integer.parseInt throws if the result is
     * not numeric.
     */
    private int getDatafileCount(ExecuteSql sql)
            throws SQLException {

        final String targetFileQuery = "select count(*) from sys.v$datafile;";
        return Integer.parseInt(sql.simpleQuery(targetFileQuery));
    }

    /**
     * Reads db_files from v$parameter through the given session and parses it as an int.
     */
    private int getDbFilesParamValue(ExecuteSql sql)
            throws SQLException {

        final String dbParamQuery = "select value from sys.v$parameter where name='db_files';";
        return Integer.parseInt(sql.simpleQuery(dbParamQuery));
    }

    /**
     * Splits each row on '#' with limit -1 so that empty trailing fields still count. Any row
     * without exactly three fields throws COM116, an empty count field makes parseInt throw, and a
     * repeated name replaces the earlier entry. Example: "pdb1#12#1" maps PDB1 to 12 files and 1
     * undo file.
     */
    private Map<String, DbFileDetails> genMapFromQuery(List<String> rows)
            throws COM116 {

        final Map<String, DbFileDetails> map = new HashMap<>();
        for (String row : rows) {
            String[] split = row.split("#", -1);
            if (split.length != 3) {
                throw new COM116("split.length != 3");
            }

            map.put(split[0].toUpperCase(), new DbFileDetails(split[1], split[2]));
        }

        return map;
    }

    /**
     * Holds the two counts parsed from one query row; both constructor arguments must be integer
     * strings.
     */
    private static class DbFileDetails {
        int fileCount;
        int undoFileCount;

        DbFileDetails(String fileCount, String undoFileCount) {
            this.fileCount = Integer.parseInt(fileCount);
            this.undoFileCount = Integer.parseInt(undoFileCount);
        }
    }
}
