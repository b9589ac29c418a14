/*
 * Reports invalid objects after an upgrade, but only in a CDB. It reports SUCCESS for a non-CDB
 * and FAILURE when the post_recompile fixup has already run for this container in the post-fixups
 * stage. In every other case the result comes from a fresh post_recompile instance's checkCode,
 * with post_recompile's own rules for exclusion, stage and version.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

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

@CheckInfo(
    contact = "check_owner_a",
    fixable = false,
    lastModified = "01/07/21"
)
public class post_recompile_in_cdb<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
    public post_recompile_in_cdb(
        CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.INFO;
        runScope = CommonRunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Skip for non-CDB
        if (!config.isCdb()) {
            return Action.newJavaResult("SUCCESS");
        }

        if (getJob().getStage().isSameAs(StageMapper.CommonStage.POSTFIXUPS) &&
            engine.fixupWasRun(post_recompile.class, conName)) {
            // During post-fixups, a recompile fixup that already ran in this container makes this
            // informational check report FAILURE instead of repeating the invalid-object query.
            return Action.newJavaResult("FAILURE");
        }

        // Just call post_recompile checkCode method
        return new post_recompile<>(engine).checkCode(oh, conName);
    }
}
