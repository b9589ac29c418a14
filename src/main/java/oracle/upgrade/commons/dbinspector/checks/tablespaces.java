package oracle.upgrade.commons.dbinspector.checks;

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
import oracle.upgrade.commons.pojos.Tablespace;

/**
 * Fails when a tablespace has less room than the upgrade needs and can not grow to it (its files
 * can not extend far enough). Reports, for each such tablespace, twelve columns: name, allocated,
 * minimum required, in use, available, to increase, a file of the tablespace, room its files can
 * still extend, autoextend on, contents, temporary and locally managed.
 */
@CheckInfo(contact = "check_owner_c", fixable = false, lastModified = "07/18/22")
public class tablespaces<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public tablespaces(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
    public Action checkCode(String oh, String conName) throws Exception {
        final List<String> rows = new ArrayList<>();
        for (Tablespace tb : engine.tablespaces(conName)) {
            if (tb.getToIncrease() <= 0) {
                continue;
            }
            final String fileName = tb.getFileNameInTbs();
            rows.add(String.join("@",
                    tb.getName(),
                    engine.displayBytes(tb.getAllocatedToTbs() * Constants.c_mb),
                    engine.displayBytes(tb.getMinReqForUpgrade() * Constants.c_mb),
                    engine.displayBytes(tb.getInUse() * Constants.c_mb),
                    engine.displayBytes(tb.getAvailable() * Constants.c_mb),
                    engine.displayBytes(tb.getToIncrease() * Constants.c_mb),
                    fileName != null ? fileName : "",
                    engine.displayBytes(tb.getAutoExtendAvail() * Constants.c_mb),
                    tb.isaFileHasAutoExtendOn() ? "YES" : "NO",
                    String.valueOf(tb.getContents()),
                    tb.isTempTbs() ? "YES" : "NO",
                    tb.isLocallyManaged() ? "YES" : "NO"));
        }
        if (rows.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        final String result = engine.serializeTable(rows, "@", null);
        logger.info("Tablespaces table\n" + result);
        return Action.newJavaResult(result);
    }
}
