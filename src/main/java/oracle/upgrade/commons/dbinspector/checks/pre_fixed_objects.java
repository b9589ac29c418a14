/*
 * Checks before the upgrade whether fixed-object optimizer statistics exist and offers a fixup
 * that gathers them. checkCode returns SUCCESS without any SQL when the check is not enabled in
 * the configuration. Otherwise it returns a PL/SQL block that prints SUCCESS when such statistics
 * were gathered recently or any X$ table has been analyzed. In all other cases it prints a
 * documentation reference. fixUpCode returns a block that calls
 * DBMS_STATS.GATHER_FIXED_OBJECTS_STATS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact="check_owner_c", fixable=true, lastModified = "07/18/22" /*MM/dd/yy*/)
public class pre_fixed_objects<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>&StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public pre_fixed_objects(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {

        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.RECOMMEND;
        rootOrder = RootOrder.ROOTORDER;  
    }

    @Override
    public Action checkCode(String oh, String conName) {
        if (!config.isRunCheck(getClass())) {
            // was not enabled
            return Action.newJavaResult("SUCCESS");
        }        
        
        // The block passes in two stages. A gather_fixed_objects_stats operation that started
        // within the last 8 days is enough on its own. Failing that, one or more SYS X$ tables
        // with a non-null last_analyzed also passes. Only when both counts are zero is the guide
        // reference built and printed in place of SUCCESS, with the guide title picked by the
        // release comparisons.
        String checkCode = engine.assemble(
        "DECLARE",
        "  fixed_objects_stats_recent  NUMBER := 0;",
        "  has_stats_cnt  number := 0;  -- # of fixed object tables that have stats",
        "  doc_name       VARCHAR2(80) := '';",
        "BEGIN",
        "  select COUNT(operation) into fixed_objects_stats_recent",
        "  from SYS.DBA_OPTSTAT_OPERATIONS ",
        "  where operation ='gather_fixed_objects_stats' ",
        "  and start_time > systimestamp -  INTERVAL '8'  DAY;",
        "  -- If recent enough we are good",
        "  IF (fixed_objects_stats_recent != 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    RETURN;",
        "  END IF;",
        "  -- find # of fixed object tables that have had stats collected",
        "  execute immediate 'select count(*) from sys.dba_tab_statistics",
        "               where owner = ''SYS'' and table_name like ''X$%''",
        "               and last_analyzed is not null'",
        "  into has_stats_cnt;",
        "",
        "  -- if none of the fixed obj tables have had stats collected",
        "  -- then gather fixed objects stats",
        "  -- else do nothing",
        "  if has_stats_cnt > 0 then",
        "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  else",
        "      doc_name := 'DB_VERSION_3_DOTS';",
        "      IF ('DB_VERSION_1_DOT' = '11.2') THEN",
        "        doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
        "      ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
        "        doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
        "      ELSE",
        "        doc_name := doc_name || ' Oracle Database Upgrade Guide';",
        "      END IF;",
        "      DBMS_OUTPUT.PUT_LINE(doc_name);",
        "  end if;",
        "END;",
        "/");
        return Action.newPlSqlAction(checkCode);
    }

    
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {

        // Assembles the fixCode
        String fixUpCode = engine.assemble(
          "DECLARE",
          "BEGIN",
          "   SYS.DBMS_STATS.GATHER_FIXED_OBJECTS_STATS;",
          "END;",
          "/");
      return Action.newPlSqlAction(fixUpCode);
    }

}
