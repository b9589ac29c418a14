package oracle.patch.checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.MergePatchInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "dev-b", fixable = false, lastModified = "01/05/25")
public class ap_rac_rolling_patching_ready extends PatchCheck {

    public ap_rac_rolling_patching_ready(PatchChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion  = Constants.NONE;
        this.maxExcVersion  = Constants.NONE;
        this.introducedInRelease = Constants.NONE;
        this.stage = PatchStage.PRECHECKS;
        // in force or auto mode the check only warns
        if (config.getRacRollingOption() == RacRollingOptions.FORCE || config.getRacRollingOption() == RacRollingOptions.AUTO){
            this.severity = Severity.WARNING;
        } else {
            this.severity = Severity.ERROR;
        }
    }

    @Override
    public Action checkCode(String oh, String conName) throws IOException{
        logger.info(lang.entxt("START"));
        try {
            if (!isPrecheckRequired()) {
                return Action.newJavaResult("SUCCESS");
            }
            if (!config.isIncludeCreateTargetHome()) {
                return Action.newJavaResult("SUCCESS");
            }

                Set<Patchable> patchesToInstall = new LinkedHashSet<>(PatchUtilities.getPatchesToInstall(job));
                final Set<Patchable> failingPatches = patchesToInstall.stream()
                        .filter(this::isOnlineRACSNotSupported)
                        .collect(Collectors.toSet());

                if (!failingPatches.isEmpty()) {
                    List<String> rows = new ArrayList<>();
                    for (Patchable patch : failingPatches) {
                        rows.add(patch.getDescription() + DELIMITER_CHAR + patch.getPatchId());
                    }
                    String header = "Patch Name" + DELIMITER_CHAR + "Patch ID";
                    String failedPatches = engine.serializeTable(rows, "#", header);
                    logger.info(lang.entxt("LOG_ONE_VALUE", failedPatches));
                    addJobContext(PatchContext.rac_rolling_ready, "NO");
                    return Action.newJavaResult(failedPatches);
                }
            addJobContext(PatchContext.rac_rolling_ready, "YES");
            return Action.newJavaResult("SUCCESS");
            } finally {
            logger.info(lang.entxt("STOP"));
        }
    }

    private boolean isOnlineRACSNotSupported(Patchable patch){
        if (patch instanceof ZipInventory) {
            ZipInventory zi = (ZipInventory)patch;
            return !zi.isOnlineRACSupported();
        } else if (patch instanceof MergePatchInventory) {
            MergePatchInventory mpi = (MergePatchInventory) patch;
            for (Patchable p : mpi.getInventoryList()) {
                if (isOnlineRACSNotSupported(p)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isPrecheckRequired() {
        logger.info(lang.entxt("START"));
        try {
            if (config.getRacRollingOption() == RacRollingOptions.DISABLED) {
                logger.info(lang.entxt("RRR_SKIPPING"));
                return false;
            }
            logger.info(lang.entxt("RRR_REQUIRED"));
            return true;
        } finally {
            logger.info(lang.entxt("STOP"));
        }
    }

}
