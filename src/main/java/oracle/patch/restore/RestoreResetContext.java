/*
 * Clears the job context left by the patch run while keeping the patch list and, when a base image
 * is in use, the source gold image, which are read first and written back after the reset.
 */
package oracle.patch.restore;

import java.util.List;
import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;

/**
 * Reset OPatch context: Only delete all the context information whatever present during Job execution. Additional info like patch list and gold image should be saved
 */
class RestoreResetContext extends RestoreTask {
    private final PatchConfig config;

    public RestoreResetContext(PatchConfig config, PatchJob job, UpgLogger logger) {
        super(job, logger);
        this.config = config;
    }

    @Override
    public void executeRestoreTask() {

        // Both values are read before resetJobContext is called, because the reset removes the
        // context they come from.
        Optional<List<Patchable>> patchFilesO = PatchUtilities.getPatches(job);
        Optional<String> goldImageO = config.isUseBaseImage() ? ((PatchJob) job).getJobContext(PatchContext.source_gold_image)
                : Optional.empty();
        resetJobContext();

        // Each value is written back only if it was present; the patch list goes through
        // saveToCache while the gold image is added with addJobContext.
        patchFilesO.ifPresent(patchFiles -> ((PatchJob) job).saveToCache(PatchContext.patches_to_apply, patchFiles));
        goldImageO.ifPresent(goldimage -> ((PatchJob) job).addJobContext(PatchContext.source_gold_image, goldimage));
    }

    @Override
    public String getMessage() {
        return lang.txt("RESTORE_RESET_CONTEXT_MSG");
    }

}
