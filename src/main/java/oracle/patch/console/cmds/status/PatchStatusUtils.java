/*
 * Maps six patch stages to the job-context keys that hold their progress, and returns empty for
 * any other stage.
 */
package oracle.patch.console.cmds.status;

import java.util.Optional;

import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchStage;

public class PatchStatusUtils {

    private PatchStatusUtils() {}

    public static Optional<PatchContext> stageToContextValue(PatchStage patchStage) {
        // A null stage makes the switch throw NullPointerException before any case is tried.
        switch (patchStage) {
            case GRP:
                return Optional.of(PatchContext.progress_grp);
            case PREACTIONS:
                return Optional.of(PatchContext.progress_preactions);
            case PRECHECKS:
                return Optional.of(PatchContext.progress_prechecks);
            case PREFIXUPS:
                return Optional.of(PatchContext.progress_prefixups);
            case POSTCHECKS:
                return Optional.of(PatchContext.progress_postchecks);
            case POSTFIXUPS:
                return Optional.of(PatchContext.progress_postfixups);
            // Every stage not listed above returns empty, so callers must handle a missing key.
            default:
                return Optional.empty();
        }
    }
}
