/*
 * Reports tablespaces of one container that would still need space set aside for the upgrade even
 * though they can grow on their own. Each tablespace from the engine is checked for an autoextend
 * datafile and a required size that lies strictly between what is allocated now and what is
 * available. Each match becomes an "@"-separated row, and the rows are rendered as one table for
 * an informational result, or "SUCCESS" when no tablespace matches.
 */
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

@CheckInfo(contact = "jdoe", fixable = false,
        lastModified = "08/08/18")
public class tablespaces_info<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE,
                CONTEXT,
                JOB>> extends CommonCheck<CONFIG,
        STAGE,
        CONTEXT,
        JOB>

{

    /**
     * Applies to any source version and to PDBs, runs in the prechecks stage with INFO severity
     * for all run scopes, and is marked as introduced in release 18.
     */
    public tablespaces_info(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V18;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.INFO;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        List<Tablespace> tbs = engine.tablespaces(conName);

        int inc_by_cnt = 0;
        List<String> tbsString = new ArrayList<String>();

        // Both tests must hold: a tablespace with no autoextend file is skipped whatever its
        // sizes.
        for (Tablespace tb : tbs) {
            if (tb.isaFileHasAutoExtendOn()) {
                // Both comparisons are strict, so equal values are not reported; e.g. allocated
                // 400, required 500, available 1000 is reported, while required 1200 with
                // available 1000 is not.
                if ( (tb.getMinReqForUpgrade() > tb.getAllocatedToTbs()) &&
                        (tb.getMinReqForUpgrade() < tb.getAvailable()) ) {
                    inc_by_cnt++;
                    // Sizes are multiplied by Constants.c_mb before engine.displayBytes formats
                    // them; the four fields must match the four "@"-separated header columns
                    // passed to serializeTable.
                    tbsString.add(tb.getName() + "@" + engine.displayBytes(tb.getAllocatedToTbs() * Constants.c_mb)
                            + "@" + engine.displayBytes(tb.getMinReqForUpgrade() * Constants.c_mb)
                            + "@" + engine.displayBytes( tb.getAddAllocForUpgrade()* Constants.c_mb));
                }
            }
        }

        if (inc_by_cnt == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        String header = "Tablespace Name@Allocated@Minimum Required for Upgrade@Additional Space to Allocate for Upgrade";
        String result = engine.serializeTable(tbsString, "@", "Tablespace Name@Allocated@Minimum Required for Upgrade@Additional Space to Allocate for Upgrade");
        logger.info("Tablespaces table\n" + result);

        return Action.newJavaResult(result);
    }

}
