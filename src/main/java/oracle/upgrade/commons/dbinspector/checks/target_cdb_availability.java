/*
 * Errors when a local target CDB for this job cannot be reached. A remote target returns "SUCCESS"
 * at once, as does an in-place upgrade; otherwise an unavailable target CDB makes the result its
 * name, and an available one gives "SUCCESS".
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false,
        lastModified = "09/30/21")
public class target_cdb_availability extends UpgradeCheck {

    public target_cdb_availability(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        // Runs only in the AUTOPATCH run scope, in prechecks, with ERROR severity.
        runScope = RunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) {

        // The availability of a remote target CDB is not checked here.
        if (uc.isTargetRemote()) {
            return Action.newJavaResult("SUCCESS");
        }

        // Read from the engine before the work option is checked, but used only when the upgrade
        // is not in place.
        boolean isTargetAvailable = !engine.targetCdbUnavailable();
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            if (!isTargetAvailable) {
                String targetCdb = uc.getTargetCdb();
                // The result text is just the target CDB name, not a message.
                return Action.newJavaResult(targetCdb);
            }
        }
        return Action.newJavaResult("SUCCESS");
    }
}
