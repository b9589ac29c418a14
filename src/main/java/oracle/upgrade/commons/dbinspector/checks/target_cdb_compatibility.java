/*
 * Errors when this database cannot be plugged into the target CDB as a PDB. In-place upgrades
 * always pass; a remote target goes through checkRemoteTarget, and a local unavailable target
 * passes. For a local target, the PDB name is first checked for a clash in v$pdbs, then
 * QuickPluginCompatibility collects violations filtered by getPredicate. The remote path has the
 * source write a dbms_pdb.describe XML file, sends its text over the database link into a PL/SQL
 * block that runs CHECK_PLUG_COMPATIBILITY there, and on failure reads pdb_plug_in_violations
 * through the link. Results join an HTML fragment, the SID and the target CDB with DELIMITER_CHAR.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG5002;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false,
        lastModified = "09/03/20")
public class target_cdb_compatibility extends UpgradeCheck {

    /**
     * Needs a source version of at least 12.1, is also included for same-version deployments, and
     * runs only in the AUTOPATCH scope.
     */
    public target_cdb_compatibility(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V121;
        maxExcVersion = Constants.NONE;
        introducedInRelease= Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOPATCH;
        includedForSameVersionDeploy = true;
    }

    @Override
    public Action checkCode(String oh, String conName) throws CommonException {
        WorkOption workOption = uc.getWorkOption();
        if (workOption.isInPlaceUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }
        if (uc.isTargetRemote()) {
            return checkRemoteTarget(conName);
        }

        // nothing to check while the target CDB is unavailable
        if (engine.targetCdbUnavailable()) {
            return Action.newJavaResult("SUCCESS");
        }
        // Built before the try block, so a COM109 for an unsupported work option is thrown as is
        // and not wrapped in UPG5002.
        BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate = getPredicate();

        try {
            String targetPdbName = uc.getPdbOptions(conName, engine.getStage()).getTargetName();
            // Quotes in the name are doubled so it stays a valid SQL literal, e.g. O'HARA becomes
            // O''HARA, and upper() on both sides makes the match case-insensitive.
            String pdbCount = ExecuteSql.execFromTargetCDB(logger, uc)
                    .simpleQuery(String.format("select count(*) from sys.v$pdbs where upper(name)=upper('%s');",
                            targetPdbName.replace("'", "''")));
            // Any existing PDB with that name stops the check here, before any plug compatibility
            // work is done.
            if(Integer.parseInt(pdbCount) != 0) {
                return Action.newJavaResult(String.join(DELIMITER_CHAR,
                        "<br>" + lang.txt("TCC_PDB_CONFLICT",
                                targetPdbName,
                                uc.getTargetCdb()),
                uc.getSID(), uc.getTargetCdb()));
            }

            NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                    .job(getJob().getJobId())
                    .logger(logger)
                    .uc(uc)
                    .stage(stage)
                    .container(conName).build();

            List<PluginViolation> violations;
            // Locks on the class object, so across all instances only one thread at a time builds
            // a QuickPluginCompatibility and fetches its violations.
            synchronized(QuickPluginCompatibility.class) {
                QuickPluginCompatibility quickPluginCompatibility = new QuickPluginCompatibility(properties,
                        compatibilityPredicate);
                violations = quickPluginCompatibility.getReportableViolations();
            }
            // Each violation is prefixed with "<br>", so the fragment is displayed one violation
            // per line.
            if (violations.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (PluginViolation violation : violations) {
                    sb.append("<br>").append(violation.getReportableString());
                }
                return Action.newJavaResult(String.join(DELIMITER_CHAR,
                        sb.toString(), uc.getSID(), uc.getTargetCdb()));
            }
        } catch (SQLException e) {
            // SQL error code 65081 ends the check with "SUCCESS"; any other SQL error is wrapped
            // in UPG5002.
            if (e.getErrorCode() != 65081) {
                throw new UPG5002(e);
            }
        }
        return Action.newJavaResult("SUCCESS");
    }

    /**
     * Subclasses override this to choose which violations are reported; here it is the error
     * predicate.
     */
    BiPredicate<PluginViolation, UpgradeConfig> getBasePredicate() {
        return CheckPluginCompatibility.ERROR_PREDICATE;
    }

    /**
     * Narrows the base predicate by work option: noncdb2pdb also drops violations caused by
     * COMPONENT, the four other listed options use it unchanged, and any other option throws
     * COM109 naming that option.
     */
    BiPredicate<PluginViolation, UpgradeConfig> getPredicate() throws CommonException {
        WorkOption workOption = uc.getWorkOption();
        BiPredicate<PluginViolation, UpgradeConfig> basePredicate = getBasePredicate();
        switch(workOption) {
            case noncdb2pdb:
                return basePredicate.and((violation, uc) -> !violation.hasCause(PluginViolation.PluginCause.COMPONENT));
            case noncdb20:
            case unplugPlug:
            case unplugRelocate:
            case sameverpdb:
                return basePredicate;
            default:
                throw new COM109(new IllegalStateException(workOption.name()));
        }
    }

    /**
     * Remote-target path: returns "SUCCESS" when the remote CDB is unavailable, when a SQL error
     * 65081 occurs or when no violation passes the predicate; reports a name clash or the filtered
     * violations, and turns other SQL errors into UPG5002 and read failures of the XML into IO102.
     */
    Action checkRemoteTarget(String conName) throws CommonException {


        if (!engine.isRemoteTargetCDBAvailable(conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        // The link name and the target PDB name are concatenated straight into the PL/SQL text
        // below, and the single %s in that text is only filled in after the XML is read.
        String targetPdbName = uc.getPdbOptions(conName, engine.getStage()).getTargetName();
        String dblink = uc.getDBLink4TargetCDBROOT();

        // Writes the source PDB description into OPATCH_LOG_DIR on the target CDB over the
        // database link, runs CHECK_PLUG_COMPATIBILITY there and removes the file again.
        String checkCode = engine.assemble(
                "set serveroutput on",
                "DECLARE",
                "  result BOOLEAN := false;",
                "  file_handle UTL_FILE.file_type;",

                "  file_handle2 UTL_FILE.file_type@" + dblink + ";",
                "  xml_string VARCHAR2(32767) := ''; ",
                "  line_buffer VARCHAR2(1000);",
                "  dirpath VARCHAR2(512);",
                "BEGIN",
                "  xml_string := %s;",
                "  select DIRECTORY_PATH into dirpath from sys.DBA_DIRECTORIES@" + dblink +" where DIRECTORY_NAME='OPATCH_LOG_DIR' and owner='SYS';",
                "  file_handle2 := UTL_FILE.fopen@" + dblink + "('OPATCH_LOG_DIR', 'temp_pdb_autoupgrade.xml', 'w', 32760);",
                "  UTL_FILE.PUT@" + dblink + "(file_handle2, xml_string);",
                "  UTL_FILE.fclose@" + dblink + "(file_handle2);",
                "  BEGIN",
                "    result := sys.DBMS_PDB.CHECK_PLUG_COMPATIBILITY@" + dblink + "(dirpath || '" + Constants.FILE_SEP + "temp_pdb_autoupgrade.xml','" + targetPdbName + "');",
                "    UTL_FILE.FREMOVE@" + dblink + "('OPATCH_LOG_DIR', 'temp_pdb_autoupgrade.xml');",
                "  EXCEPTION",
                "    WHEN OTHERS THEN",
                "      IF SQLCODE = -65012 THEN",
                "        DBMS_OUTPUT.PUT_LINE('65012');",
                "        return;",
                "      ELSE",
                "        RAISE;",
                "      END IF;",
                "  END;",
                "",
                "  IF (result) THEN",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE ",
                "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  END IF;",
                "END;",
                "/");

        // The XML is written to the job log directory under the lowercased container name, e.g.
        // container PDB1 gives <logDir>/pdb1.xml, and the same lowercase name is passed to
        // describe.
        String desc_xml_file = uc.getLogDir() + Constants.FILE_SEP + conName.toLowerCase() + ".xml";
        String sqlStr = engine.assemble(
                "BEGIN",
                "  sys.dbms_pdb.describe('" + desc_xml_file + "','" + conName.toLowerCase() + "');",
                "END;",
                "/");

        try {
            // call dbms_pdb.describe on the source side
            sql.quickSQL(conName, sqlStr);

            // read the file on the local side, once it is read append it to the sql we will run remotly
            StringBuilder contentBuilder = new StringBuilder();
            // The file is read locally, so the source database and this process must see the same
            // log directory path.
            try (BufferedReader reader = new BufferedReader(new FileReader(desc_xml_file)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Each trimmed line becomes a q'[...]' literal, joined to the previous one
                    // with ||, so lines "<a>" and "<b>" produce q'[<a>]' followed by || q'[<b>]';
                    // a line containing "]'" would end its literal early.
                    if (contentBuilder.length() > 0) {
                        contentBuilder.append("|| q'[" + line.trim() + "]'" + Constants.NEW_LINE);
                    } else {
                        contentBuilder.append("q'[" + line.trim() + "]'" + Constants.NEW_LINE);
                    }
                }
            }
            catch (IOException e)
            {
                throw AutoUpgException.convertToUpgrade(new IO102(e));
            }
            String fileContent = contentBuilder.toString();
            // Places the concatenated literals where the block assigns xml_string, which is
            // declared as VARCHAR2(32767).
            checkCode = String.format(checkCode, fileContent);

            // run the check_plug_compatibility remote using the xml content stored in fileContent
            List<String> results = sql.quickSQL(conName, checkCode);

            // 65012 will be returned if the pdb name is not unique
            if(results.toString().equalsIgnoreCase("[65012]")) {
                return Action.newJavaResult(String.join(DELIMITER_CHAR, "<br>" + lang.txt("TCC_PDB_CONFLICT",
                                targetPdbName,
                                uc.getTargetCdb()),
                        uc.getSID(), uc.getTargetCdb()));
            }
            // report violations in case of failure
            if(results.toString().equalsIgnoreCase("[FAILURE]") ) {
                // Packs each violation into one string with _AUCOLAU_ between fields; nvl turns a
                // null error_number or con_id into 0 so that Integer.parseInt below does not fail.
                String sqlStr3 = "select name||'_AUCOLAU_'||cause||'_AUCOLAU_'||type||'_AUCOLAU_'||nvl(error_number, 0) " +
                        "|| '_AUCOLAU_'||line|| '_AUCOLAU_'||message|| '_AUCOLAU_'||status|| '_AUCOLAU_'||action|| '_AUCOLAU_'||nvl(con_id, 0) from sys.pdb_plug_in_violations@" + dblink + ";";
                results = sql.quickSQL(conName, sqlStr3);
                if (results.size() > 0){
                    ArrayList<PluginViolation> pluginViolation = new ArrayList<>();
                    BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate = getPredicate();
                    for(String result : results) {
                        // Field order follows the select: name, cause, type, error number, line,
                        // message, status, action, con_id.
                        String[] items = result.split("_AUCOLAU_");
                        PluginViolation violation = new PluginViolation(items[0], items[1], items[2],
                                Integer.parseInt(items[3]), Integer.parseInt(items[4]), items[5],
                                items[6], items[7], Integer.parseInt(items[8]));
                        // apply predicate if necessary
                        if (compatibilityPredicate.test(violation, uc)) {
                            pluginViolation.add(violation);
                        }
                    }
                    // A FAILURE with no rows, or with no rows passing the predicate, still ends as
                    // "SUCCESS".
                    if (pluginViolation.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (PluginViolation violation : pluginViolation) {
                            sb.append("<br>").append(violation.getReportableString());
                        }
                        return Action.newJavaResult(String.join(DELIMITER_CHAR, sb.toString(), uc.getSID(),
                                uc.getTargetCdb()));
                    }
                }
            }
            return Action.newJavaResult("SUCCESS");
        } catch (SQLException e) {
            // As in the local path, only SQL error code 65081 is treated as a pass.
            if (e.getErrorCode() != 65081) {
                throw new UPG5002(e);
            } else {
                return Action.newJavaResult("SUCCESS");
            }
        }
    }
}
