/*
 * Runs after the upgrade and recommends gathering dictionary statistics when none were gathered
 * since the latest registry history entry. checkCode builds a PL/SQL block that counts such
 * gathering operations and prints SUCCESS or FAILURE; fixUpCode builds a block that gathers them.
 * Neither method runs SQL itself: each returns an Action for the engine to run. When the config
 * does not enable this check, checkCode returns SUCCESS without building any SQL.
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

/**
 * Recommends gathering dictionary statistics after the upgrade when none were gathered since the
 * last entry of the registry history (the upgrade). The fixup gathers them. Runs only when the job
 * enables it (dictionary_stats_after).
 */
@CheckInfo(contact="check_owner_c", fixable=true, lastModified = "07/18/22" /*MM/dd/yy*/)
public class post_dictionary<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>&StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public post_dictionary(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.RECOMMEND;
        rootOrder = RootOrder.ROOTORDER;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The gate is keyed by this class, so a disabled check passes without touching the
        // database.
        if (!config.isRunCheck(getClass())) {
            // was not enabled
            return Action.newJavaResult("SUCCESS");
        }

        // If REGISTRY$HISTORY has no rows, MAX is null and NVL moves the cutoff to eight days
        // before now. With that cutoff a gather three days ago counts and one ten days ago does
        // not. Any nonzero count prints SUCCESS.
        String checkCode = engine.assemble(
        "DECLARE",
        "  dictionary_stats_after  NUMBER := 0;",
        "BEGIN",
        "  select COUNT(o.operation) into dictionary_stats_after",
        "  from SYS.DBA_OPTSTAT_OPERATIONS o",
        "  where o.operation = 'gather_dictionary_stats'",
        "  and o.start_time > (select NVL(MAX(h.action_time), systimestamp - INTERVAL '8' DAY)",
        "                      from SYS.REGISTRY$HISTORY h);",
        "  IF (dictionary_stats_after != 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  END IF;",
        "END;",
        "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The block is the same whatever the run flag is.
        String fixUpCode = engine.assemble(
          "BEGIN",
          "   SYS.DBMS_STATS.GATHER_DICTIONARY_STATS;",
          "END;",
          "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
