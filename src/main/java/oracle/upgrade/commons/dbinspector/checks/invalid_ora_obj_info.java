/*
 * Reads the inspection data the engine holds for the container, without running SQL, and reports
 * only the Oracle-maintained part of the invalid object counts. The result joins that count with
 * DELIMITER_CHAR to an Owner/Invalid Objects table built by the engine. When the data is missing,
 * or the count is zero or less, it returns SUCCESS.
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
import oracle.upgrade.commons.dbinspector.tools.MiscPdbInfo;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.inv_objs_by_owner_t;
import oracle.upgrade.commons.dbinspector.tools.invalid_objects_t;
import oracle.upgrade.commons.pojos.Action;

/**
 * Informs about the invalid objects of the Oracle-maintained schemas found when the container
 * was inspected: their count and, for each owner, how many are invalid.
 */
@CheckInfo(contact = "check_owner_a", fixable = false, lastModified = "12/17/20")
public class invalid_ora_obj_info<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    private static final String COL = "@";

    public invalid_ora_obj_info(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.INFO;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        final MiscPdbInfo pdbInfo = engine.getPdbInfo(conName);
        // Missing inspection data for the container counts as a pass, not a failure.
        if (pdbInfo == null || pdbInfo.invalidObjectDetails == null) {
            return Action.newJavaResult("SUCCESS");
        }
        final invalid_objects_t invalidObjects = pdbInfo.invalidObjectDetails;
        // Tests only the Oracle-maintained count, so invalid objects in user schemas alone never
        // trigger this check.
        if (invalidObjects.inv_ora_obj_cnt <= 0) {
            return Action.newJavaResult("SUCCESS");
        }
        final List<String> rows = new ArrayList<>();
        // With a null owner list the count is still reported, and serializeTable gets an empty row
        // list.
        if (invalidObjects.inv_ora_objs_by_owners != null) {
            for (inv_objs_by_owner_t byOwner : invalidObjects.inv_ora_objs_by_owners) {
                // Builds one cell per owner, e.g. owner SYS with 3 invalid objects gives "SYS@3".
                rows.add(byOwner.owner + COL + byOwner.inv_obj_cnt);
            }
        }
        // For example, a count of 5 with rows SYS@3 and MDSYS@2 gives "5", then DELIMITER_CHAR,
        // then the serialized table.
        return Action.newJavaResult(String.join(DELIMITER_CHAR,
                String.valueOf(invalidObjects.inv_ora_obj_cnt),
                engine.serializeTable(rows, COL, "Owner" + COL + "Invalid Objects")));
    }
}
