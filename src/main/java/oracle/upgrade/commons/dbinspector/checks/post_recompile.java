/*
 * Recompiles invalid objects after an upgrade and reports whether any remain. The constructor
 * registers the check as a fixable post-check and supplies a parallel-factor function. checkCode
 * reports on invalid objects, or reports success when the check is excluded. fixUpCode first
 * enlarges the fast recovery area when a restoration setup needs room, then runs the recompilation
 * through CallCompile. Both methods work on the container passed in, but the recovery-area
 * adjustment always runs in CDB$ROOT.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM124;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dbupgrade.CallCompile;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.invalid_objects_t;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.TuneSetting;

@CheckInfo(
    contact = "check_owner_a",
    fixable = true,
    lastModified = "07/19/21"
)
public class post_recompile<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
    public post_recompile(
            CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.RECOMMEND;
        rootOrder = RootOrder.ROOTORDER;
        weight = -128;
        skipFixupIfPreviouslySuccessful = true;
        runScope = CommonRunScope.AUTOPATCH;
        // The defaultThreadCount argument is not used. The result comes only from the tune
        // setting, or else from the CPU count and whether the database is a CDB.
        parallelFactor = defaultThreadCount -> {
            int jobId = getJob().getJobId();
            Optional<String> pdbInParallel = config.getTuneSetting(TuneSetting.UTLRP_PDB_IN_PARALLEL);
            // If "UTLRP_PDB_IN_PARALLEL" setting is present ,
            // Then just use it as recompile parallel factor
            if (pdbInParallel.isPresent()) {
                // Integer.parseInt throws NumberFormatException if the setting is not a whole
                // number, and any value, including zero or a negative one, is returned unchanged.
                int parallelFactor = Integer.parseInt(pdbInParallel.get());
                logger.infoBoth("PARALLEL_FACTOR_RECOMPILE_TUNE_SETTINGS", parallelFactor, jobId);
                return parallelFactor;
            }
            double cpuCount = config.getCpu().getCpuCount();
            if (config.isCdb()) {
                // One parallel recompile per three CPUs, rounded up below 6 CPUs
                int parallelFactor;
                // Below six CPUs the ratio is rounded up, so a small CDB still gets at least one
                // worker: 1 CPU gives ceil(0.33)=1 and 4 CPUs give ceil(1.33)=2. A CPU count of
                // zero would give 0.
                if (cpuCount < 6d) {
                    parallelFactor = (int) Math.ceil(cpuCount / 3d);
                } else {
                    // From six CPUs up the ratio is rounded to the nearest integer: 7 CPUs give
                    // round(2.33)=2 and 8 CPUs give round(2.67)=3.
                    parallelFactor = (int) Math.round(cpuCount / 3d);
                }
                logger.infoBoth("PARALLEL_FACTOR_RECOMPILE_CDB", parallelFactor, jobId);
                return parallelFactor;
            } else {
                // non-CDB: parallel factor is 1
                int parallelFactor = 1;
                logger.infoBoth("PARALLEL_FACTOR_RECOMPILE_NON_CDB", parallelFactor, jobId);
                return parallelFactor;
            }
        };
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // cmpVersions returning -1 means the target release is older than 23, and that choice
        // decides which script and which message are reported.
        boolean isVersionLowerThan23c = Utilities.cmpVersions(config.getTargetVersion(), Version.V23) == -1;
        boolean skipUtlrp = !config.isRunCheck(post_recompile.class);
        // PDB$SEED is never skipped, even when the check is excluded in the configuration.
        if (skipUtlrp && !conName.equals("PDB$SEED")) {
            // Recompilation is excluded by configuration
            if (engine.getStage().isSameAs(StageMapper.CommonStage.POSTCHECKS)) {
                if (isVersionLowerThan23c) {
                    logger.warnBoth("EXCLUDE_UTLRP", config.getDbName(), "");
                } else {
                    logger.warnBoth("EXCLUDE_UTLRP", config.getDbName(), " or utlprpom.sql");
                }
            }
            return Action.newJavaResult("SUCCESS");
        }
        String scriptPath = isVersionLowerThan23c
            ? "$ORACLE_HOME/rdbms/admin/utlrp.sql"
            : "$ORACLE_HOME/rdbms/admin/utlprpom.sql";

        String messageRecompileAction = isVersionLowerThan23c
            ? "On post upgrade, AutoUpgrade recompiles invalid database objects with $ORACLE_HOME/rdbms/admin/utlrp.sql"
            : "To recompile invalid objects manually in ALL schemas, use $ORACLE_HOME/rdbms/admin/utlrp.sql";

        invalid_objects_t invalidObjectInfo = engine.getPdbInfo(conName).invalidObjectDetails;
        // In a pre stage no query runs. The result joins the message, the Oracle-maintained
        // invalid count and the user invalid count with '#', taken from the container info the
        // engine already collected.
        if (engine.getStage().isPre()) {
            return Action.newJavaResult(messageRecompileAction + "#" + invalidObjectInfo.inv_ora_obj_cnt + "#" + invalidObjectInfo.inv_usr_obj_cnt);
        }

        // The rownum=1 filter stops at the first matching row, so the count is only 0 or 1 and
        // works as an existence test.
        String invalidObjectQuery = "select count(1) from sys.dba_invalid_objects " +
            "where owner in (" + Constants.ORACLE_MAINTAINED_USER_EXECUTE_SQL + ")" +
            " and  rownum=1;";
        String invalidObjectResult = sql.simpleQuery(conName, invalidObjectQuery);
        int invalidObjectCount = Integer.parseInt(invalidObjectResult);
        if (invalidObjectCount <= 0) {
            return Action.newJavaResult("SUCCESS");
        }
        // Returning the script path instead of SUCCESS marks that invalid Oracle-maintained
        // objects remain.
        return Action.newJavaResult(scriptPath);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException, CommonException {
        // When run is false the fixup does nothing, not even the recovery-area adjustment, and
        // returns an empty fix action.
        if (!run) {
            return Action.newJavaFix();
        }
        // The recovery-area size is adjusted before compiling, so the space needed by the
        // recompilation is in place first. Failures there are only logged.
        adjustDBRecoveryDestSize(sql);
        // call compile to recompile
        CallCompile<?, ?, ?, ?> callCompile = new CallCompile<>(getJob(), config, engine.getStage(),
                conName, sql, logger);
        try {
            int compileStatus = callCompile.doCompilations();
            // A status of 1 from doCompilations is treated as a failed recompilation.
            // Locale.ENGLISH keeps the class name's upper-casing independent of the default
            // locale.
            if (compileStatus == 1) {
                throw new COM124(getClass().getName().toUpperCase(Locale.ENGLISH), conName);
            }
        } catch (SQLException se) {
            logger.warn(se.getMessage(), se);
            // A SQL failure is logged with its stack and then wrapped in the same COM124 error, so
            // callers see a single error type for both failure paths.
            throw new COM124(se, getClass().getName().toUpperCase(Locale.ENGLISH), conName);
        }
        return Action.newJavaFix();
    }

    /**
     * Grows db_recovery_file_dest_size when the free fast recovery space is too small for the
     * estimated recompilation needs. It applies only to restoration setups outside unplug,
     * plugin-before-upgrade, upgrade, post-fixups and fixups modes. Every failure is logged as a
     * warning and never thrown.
     */
    private void adjustDBRecoveryDestSize(ExecuteSql executeSql) {
        //skip if unplug or plugin before upgrade
        if (engine.getWorkOption().isUnplug() || engine.getWorkOption().pluginBeforeUpgrade()) {
            return;
        }
        // Only apply for restoration db set up
        if (!config.isRestoration()) {
            return;
        }
        CommonSettings<?, ?, ?> settings = Settings.getInstance();
        // Skip in upgrade, post-fixups or fixups deploy mode
        if (settings.getDepMode().isUpgradeOrPostFixups() || settings.getDepMode() == DeployMode.FIXUPS) {
            return;
        }

        // size limit 5G
        long C_5G = 5000000000L;
        // require 0.26M for 1 invalid object
        long C_SIZE = 260000L;
        // The block counts invalid Oracle-maintained objects across all containers and estimates
        // 260000 bytes per object. It adds headroom of 20% or 5G, whichever is smaller. For
        // example, 1000 objects give 260,000,000, and 20% of that is 52,000,000, which is below
        // 5G, so 312,000,000 are needed. The 5G branch applies only above 25,000,000,000 bytes,
        // about 96,154 objects. If limit minus used is below the need, the limit is set to used
        // plus need. Errors are caught inside the block and printed instead of raised.
        String query = String.join(Constants.NEW_LINE,
                "declare",
                "  cnt number;",
                "  size_min number;",
                "  space_limit number;",
                "  space_used number; ",
                "begin",
                "  --query invalid object number",
                "  select count(*) into cnt from sys.cdb_objects where status='INVALID' and owner in (" + Constants.ORACLE_MAINTAINED_USER_EXECUTE_SQL + ");",
                "  if(cnt>0)",
                "  then",
                "    -- calculate minimum size required, based on our tests, assume 0.26M per object",
                "    size_min:=cnt*" + C_SIZE + ";",
                "    -- check current fast recovery area status(we always assume db flashback is set correctly)",
                "    execute immediate 'select SPACE_LIMIT,SPACE_USED from SYS.V$RECOVERY_FILE_DEST where con_id=0'into space_limit,space_used;",
                "    -- adjust minimum size, either 5G more or 20% more, use smaller one",
                "    if(size_min*0.2>" + C_5G + ")",
                "    then",
                "      size_min:=size_min+" + C_5G + ";",
                "    else",
                "      size_min:=size_min*1.2;",
                "    end if;",
                "    if((space_limit-space_used)<size_min)",
                "    then",
                "      -- alter fast recovery area size",
                "      execute immediate 'alter system set db_recovery_file_dest_size='||(space_used+size_min);",
                "    end if;    ",
                "  end if;",
                "  dbms_output.put_line('True--'||cnt||'--'||size_min||'--'||space_used||'--'||space_limit);",
                "Exception ",
                "  when others ",
                "  then  ",
                "    dbms_output.put_line(SQLCODE||'-ERROR-'||SQLERRM);",
                "end;",
                "/");
        try {
            // The block always runs in CDB$ROOT, whichever container is being fixed, because it
            // reads cdb_objects and the recovery destination with con_id=0.
            List<String> resultList = executeSql.quickSQL("CDB$ROOT", query);
            String ret = resultList != null && resultList.size() > 0 ? resultList.get(0) : null;
            // A successful run prints a line starting with "True", even when no objects are
            // invalid. A PL/SQL error line, a missing line or a null list all lead to the warning,
            // which carries the returned text.
            if (ret == null || !ret.startsWith("True")) {
                String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION", ret);
                String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION", ret);
                logger.warn(msgeng, msgloc);
            }
        } catch (Exception ee) {
            String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION", lang.entxt("UNEXPECTED_ERR"));
            String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION", lang.txt("UNEXPECTED_ERR"));
            logger.warn(msgeng, ee, msgloc);
        }
    }
}
