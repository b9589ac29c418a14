/*
 * Reports FAILURE before the upgrade when the database is a CDB and the container has any invalid
 * objects, Oracle-maintained or user-owned. Otherwise it reports SUCCESS. It runs no SQL of its
 * own and reads only the counts the engine has already collected for the container.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.dbinspector.tools.invalid_objects_t;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "check_owner_a",
    fixable = false,
    lastModified = "12/17/20"
)
public class pre_recompile_in_cdb extends UpgradeCheck {
    public pre_recompile_in_cdb(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        invalid_objects_t invalidObjectInfo = engine.getPdbInfo(conName).invalidObjectDetails;
        // The two counts are summed, so a single invalid object of either kind is enough to fail
        // in a CDB. A non-CDB always reports SUCCESS.
        if ( uc.isCdb() && 
            (invalidObjectInfo.inv_ora_obj_cnt + invalidObjectInfo.inv_usr_obj_cnt > 0)) 
        {
            return Action.newJavaResult("FAILURE");
        }
        return Action.newJavaResult("SUCCESS");
    }
}
