/*
 * Builds a PL/SQL block that checks whether the temporary tablespace of SYS, or some tablespace in
 * the group it names, has at least one tempfile whose status counts as usable. It also builds a
 * second block that brings the SYS temporary tablespace's tempfiles online. checkCode decides in
 * Java which statuses count, splices that into the block and returns it as a PL/SQL action. The
 * block prints SUCCESS, or the offending name or group table, through DBMS_OUTPUT. fixUpCode is
 * the matching repair, offered because the check is marked fixable.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * This checks if the temporary tablespace of SYS has an ONLINE temp file.
 */
@CheckInfo(contact = "bjones", fixable = true, 
        lastModified = "09/12/2019")
public class tempts_alloffline<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
	    JOB extends CommonJob<STAGE, CONTEXT, JOB>> 
	    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>{

    public tempts_alloffline(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        // Applies to every source version (both bounds are Constants.NONE), in PDBs too and across
        // all run scopes, as a fixable error-level precheck introduced with Version.V122.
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
    public Action checkCode(String oh, String conName) {
	// Offline tempfiles are tolerated only for PDB$SEED in a CDB whose source version compares
	// below Version.V12201. In every other container, and in a non-CDB, only ONLINE files count.
	// Because of short-circuiting, conName.equals is reached only when config.isCdb() is true.
	boolean allowOfflineFiles = (config.isCdb() && conName.equals("PDB$SEED") 
		&& Utilities.cmpVersions(config.getSourceVersion(), Version.V12201)<0)
		;

	// The value becomes offline_mode in the status IN lists. ' N/A ', with its spaces, is not a
	// tempfile status value, so the lists then reduce in effect to ONLINE. For example, PDB$SEED
	// on an older CDB accepts a tempfile whose status is OFFLINE.
	String extraModeToCheck = allowOfflineFiles? "OFFLINE" : " N/A ";
	// The embedded column_format lays values into fixed-width columns. A positive width pads on
	// the right and a negative one on the left; a NULL value or width 0 becomes blank padding.
	// Text longer than its width is cut, the rest is carried into a further row, and the literal
	// marker 'CRLF' is appended after each row that has a continuation. With cols (0,30,0,30,12),
	// a 35-character tablespace name gives its first 30 characters, then a second row holding the
	// last 5 in the same column.
	String checkCode = 
	engine.assemble(
            "DECLARE",
            "  deftsisgroup      VARCHAR2(5);",
    	    "  valid_scenario    boolean := false;",
            "  deftmpts          VARCHAR2(4000);",
            "  t_deftmpts        VARCHAR2(4000) := '';",
            "  groupts           NUMBER:=0;",
            "  inv_ts            NUMBER:=0;",
            "",
    	    "  offline_mode       varchar2(15) := '"+extraModeToCheck+"';",
    	    "",
    	    "  TYPE number_array_t IS TABLE OF NUMBER;",
    	    "  TYPE string_array_t IS TABLE OF VARCHAR2(32767);",
    	    "  cols number_array_t:= new number_array_t(0,30,0,30,12) ;",
    	    "",
    	    "  FUNCTION column_format(column_sizes number_array_t, column_values string_array_t) RETURN CLOB",
    	    "  IS",
    	    "      column_num NUMBER;",
    	    "      width NUMBER;",
    	    "      align_left BOOLEAN;",
    	    "      value CLOB;",
    	    "      need_another_row BOOLEAN := true;",
    	    "      subsequent_row string_array_t := column_values;",
    	    "      result CLOB := '';",
    	    "",
    	    "  BEGIN",
    	    "    subsequent_row := column_values;",
    	    "    WHILE need_another_row LOOP",
    	    "      need_another_row := false;",
    	    "      FOR column_num IN 1 .. column_sizes.count LOOP",
    	    "          width := column_sizes(column_num);",
    	    "          value := subsequent_row(column_num);",
    	    "",
    	    "          IF (value IS NULL) OR (width = 0) THEN",
    	    "              -- do this case separately so we don't have unexpected string operations on nulls",
    	    "              value := rpad(' ', abs(width));   -- doesn't matter if left/right align, even if width=0",
    	    "          ELSE",
    	    "              -- negative widths mean align output on the right (typical number format.)",
    	    "              -- make width positive and determine which alignment we're using.",
    	    "              align_left := (width > 0);",
    	    "              width := abs(width);",
    	    "",
    	    "              IF length(value) <= width THEN",
    	    "                  IF align_left THEN",
    	    "                      value := rpad(value, width);    -- (align left = pad on right)",
    	    "                  ELSE",
    	    "                      value := lpad(value, width);    -- (align right = pad on left)",
    	    "                  END IF;",
    	    "                  subsequent_row(column_num) := null;",
    	    "              ELSE",
    	    "                  need_another_row := true;",
    	    "                  subsequent_row(column_num) := substr(value, width + 1);",
    	    "                  value := substr(value, 1, width);",
    	    "              END IF;",
    	    "          END IF;",
    	    "",
    	    "          result := result || value;",
    	    "      END LOOP;",
    	    "",
    	    "      IF need_another_row THEN",
    	    "          result := result || 'CRLF';",
    	    "      END IF;",
    	    "    END LOOP;",
    	    "",
    	    "    RETURN result;",
    	    "  END column_format;",
    	    "",
            "BEGIN",
            "    -- Get temporary tablespace for SYS.",
            "    SELECT TEMPORARY_TABLESPACE INTO deftmpts",
            "    FROM SYS.DBA_USERS A",
            "    WHERE UPPER(USERNAME) = 'SYS' ;",
            "",
            "    -- Determine if tablespace is part of a tablespace group?",
            "    SELECT DECODE(COUNT(1), 0,'NO','YES') INTO deftsisgroup",
            "    FROM SYS.DBA_TABLESPACE_GROUPS",
            "    WHERE GROUP_NAME = deftmpts ;",
    	    "",
            "    -- Temporary tablespace comes from a TS group",
            "    IF deftsisgroup='YES' THEN",
            "",
            "        -- Determine if any of the tablespaces in the group have an online file",
            "        SELECT COUNT(A.TABLESPACE_NAME) INTO groupts",
            "        FROM SYS.DBA_TABLESPACE_GROUPS A, SYS.DBA_TEMP_FILES B",
            "        where A.GROUP_NAME = deftmpts and",
            "              A.TABLESPACE_NAME = B.TABLESPACE_NAME and",
            "              B.status in ('ONLINE', offline_mode) ;",
            "",
            "        -- are there any ts in the group that have an online file",
            "        IF groupts = 0 THEN",
    	    "            -- No ts has an online file",
            "            valid_scenario := false;",
            "",
            "            -- Adding headers to table",
            "            t_deftmpts := column_format(cols, new string_array_t(' ', 'GROUP_NAME', ' ', 'TABLESPACE_NAME', ' '));",
            "",
            "            -- Get list of ts whose files are all offline",
            "            FOR ts_cur in (SELECT TABLESPACE_NAME",
            "                           FROM SYS.DBA_TABLESPACE_GROUPS",
            "                           WHERE GROUP_NAME = deftmpts) loop",
            "              t_deftmpts := t_deftmpts || column_format(cols, new string_array_t(' ', deftmpts, ' ', ts_cur.tablespace_name, ' '));",
            "            END LOOP;",
            "",
            "            -- send t_deftmpts to be displayed",
            "            deftmpts := t_deftmpts;",
            "        ELSE",
    	    "            -- at least one ts has an online file",
            "            valid_scenario := true;",
            "        END IF;",
            "",
    	    "    -- Temporary tablespace is not part of a tablespace group",
            "    ELSE",
    	    "        -- Check how many temp files are online",
            "        SELECT COUNT(TABLESPACE_NAME) INTO inv_ts",
            "        FROM SYS.DBA_TEMP_FILES",
            "        WHERE TABLESPACE_NAME = deftmpts and",
            "              status in ('ONLINE', offline_mode) ;",
            "",
    	    "        -- Does the ts have an online file",
            "        IF inv_ts > 0 THEN",
    	    "            -- Yes, it has at least one.  OK",
            "            valid_scenario := true;",
    	    "        ELSE",
    	    "            -- No, it has 0. ERROR",
            "            valid_scenario := false;",
    	    "        END IF;",
            "    END IF;",
            "",
    	    "    IF valid_scenario THEN",
            "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    	    "    ELSE",
            "        DBMS_OUTPUT.PUT_LINE(deftmpts);",
    	    "    END IF;",
            "",
            "END tempts_alloffline_check;",
            "/");
	// Only a PL/SQL action is built here. The block's single DBMS_OUTPUT line is one of three
	// things: SUCCESS; the plain name of a non-group temporary tablespace with no counted
	// tempfile; or, for a group where no member has one, a header row followed by one row per
	// member tablespace.
	return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException   { 
	// Looks up the SYS temporary tablespace again when the block runs, then issues ALTER
	// TABLESPACE with TEMPFILE ONLINE on that name, or on each member tablespace when the name is a
	// tablespace group, through EXECUTE IMMEDIATE. Reading the name at
	// run time means the repair targets whatever SYS uses at that moment, not a value captured by
	// checkCode.
	String checkCode = engine.assemble(
            	"DECLARE",
            	"  deftmpts          VARCHAR2(4000);",
            	"BEGIN",
            	"    -- Get temporary tablespace for SYS.",
            	"    SELECT TEMPORARY_TABLESPACE INTO deftmpts",
            	"    FROM SYS.DBA_USERS A",
            	"    WHERE UPPER(USERNAME) = 'SYS' ;",
            	"    FOR ts_cur IN (SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = deftmpts",
            	"                   UNION",
            	"                   SELECT deftmpts AS TABLESPACE_NAME FROM DUAL",
            	"                   WHERE NOT EXISTS (SELECT 1 FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = deftmpts)) LOOP",
            	"        EXECUTE IMMEDIATE 'ALTER TABLESPACE '||ts_cur.TABLESPACE_NAME||' tempfile online';",
            	"    END LOOP;",
            	"",
            	"END;",
            	"/");             
	// Like checkCode, this returns the block as a PL/SQL action without executing it here.
	return Action.newPlSqlAction(checkCode);
    }  
}
