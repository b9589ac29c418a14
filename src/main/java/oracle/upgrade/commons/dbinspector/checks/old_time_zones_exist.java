package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * After the upgrade, warns when the time zone file version of the database is older than the latest
 * one of the target home. The fixup upgrades the time zone data with the home's DST scripts. Runs
 * only when the job enables the time zone upgrade (timezone_upg).
 */
@CheckInfo(contact = "dev_echo", fixable = true, lastModified = "02/12/19")
public class old_time_zones_exist<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public old_time_zones_exist(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        serialFixUp = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.WARNING;
        rootOrder = RootOrder.ROOTORDER;
    }

    @Override
    public Action checkCode(final String oh, final String conName) throws CommonException {
        if (!config.isRunCheck(getClass())) {
            // was not enabled
            return Action.newJavaResult("SUCCESS");
        }
        final int dbTzVersion = Integer.parseInt(Utilities.getTimeZone(logger, sql, conName).trim());
        final int homeTzVersion = Integer.parseInt(engine.val("C_LTZ_CONTENT_VER").trim());
        if (dbTzVersion >= homeTzVersion) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(DELIMITER_CHAR,
                String.valueOf(dbTzVersion),
                engine.val("C_ORACLE_VERSION_REPORT"),
                String.valueOf(homeTzVersion)));
    }

    @Override
    public Action fixUpCode(final String oh, final String conName, final boolean run) throws Exception {
        // The check script prepares the DST upgrade, the apply script upgrades the time zone data
        final String fixUpCode = engine.assemble(
                "@?/rdbms/admin/utltz_upg_check.sql",
                "@?/rdbms/admin/utltz_upg_apply.sql");
        return Action.newPlSqlAction(fixUpCode);
    }
}
