/*
 * Informational precheck that reports the patches going into the target home. It first blocks
 * until the opatch prereq check of the same job completes, since that check may drop conflicting
 * patches from the job's list. Then, when a target home is being created, it builds a one-column
 * table of patch descriptions, leaving out base image installs. It returns the target home, the
 * patch parameters and that table.
 */
package oracle.patch.checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.BaseImageInstall;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "dev-b", fixable = false, lastModified = "08/27/24")
public class ap_patches_information extends PatchCheck {


    public ap_patches_information(PatchChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Constants.NONE;
        this.stage = PatchStage.PRECHECKS;
        this.severity = Severity.INFO;
    }

    @Override
    public Action checkCode(final String oh, final String conName) throws IOException, InterruptedException {
        // Blocks on the latch keyed by job id and AP_OPATCH_PREREQ; ap_opatch_prereq counts it
        // down in a finally block, so this wait ends even when the prereq throws or fails.
        waitForCheck(ap_opatch_prereq.class);
        return getPatchesInformation();
    }

    private Action getPatchesInformation() {
        // display the descriptions of the patches to install in table format
        if (!config.isIncludeCreateTargetHome()) {
            // Without target home creation nothing is listed and the check reports plain success.
            return Action.newJavaResult("SUCCESS");
        }
        // Reads the job's current patch list after any removals by the prereq check; base image
        // installs are left out of the table.
        List<Patchable> patches = PatchUtilities.getPatchesOrElse(job)
                .stream()
                .filter(patch -> !(patch instanceof BaseImageInstall))
                .collect(Collectors.toList());

        List<String> rows = new ArrayList<>();
        for (Patchable patch : patches) {
            rows.add(patch.getDescription());
        }
        String specifiedPatches = PatchUtilities.getPatchParameters(config);
        String header = "Patch Name";
        String patchesToInstall = engine.serializeTable(rows, "#", header);
        logger.info("Tablespaces table\n" + patchesToInstall);
        // Three fields joined by DELIMITER_CHAR: target home, the patches as specified, then the
        // serialized table.
        return Action.newJavaResult(String.join(DELIMITER_CHAR, config.getTargetHome(), specifiedPatches, patchesToInstall));
    }

}
