/*
 * Precheck that the remote nodes of a RAC target database answer a simple remote command, reported
 * with error severity when they do not.
 */
package oracle.patch.checks;

import java.io.IOException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "dev-b", fixable = false, lastModified = "04/21/24")
public class ap_rac_ssh_check extends PatchCheck {

    public ap_rac_ssh_check(PatchChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion  = Constants.NONE;
        this.maxExcVersion  = Constants.NONE;
        this.introducedInRelease = Constants.NONE;
        this.stage = PatchStage.PRECHECKS;

        this.severity = Severity.ERROR;
    }

    /**
     * Checks that the remote RAC nodes can be reached.
     */
    @Override
    public Action checkCode(final String oh, final String conName) throws IOException, InterruptedException {
        // Only RAC targets on hosts other than Windows are tested; every other case passes at
        // once.
        if (config.isTargetDbRac() && !Constants.IS_WINDOWS) {
            // Runs echo Ok on the configured remote nodes with Ok as the expected reply; the
            // returned string is logged before it is judged.
            String result = ChecksUtils.executeInRac(((PatchConfig)config).getRemoteNodes(),
                    config, logger, "echo Ok", "Ok");
            logger.info(lang.entxt("LOG_ONE_VALUE", result));

            // An empty result counts as success.
            if (result.isEmpty()) {
                return Action.newJavaResult("SUCCESS");
            }
            // A non-empty result is trimmed and its spaces become commas, so "a b " is reported as
            // "a,b".
            return Action.newJavaResult(result.trim().replace(" ", "," ));
        }

        return Action.newJavaResult("SUCCESS");
    }

}
