package oracle.patch.checks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.Directory;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.MultiJobSupport;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.IgnoreOpatchConflict;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "dev-a", fixable = false, lastModified = "03/27/24")
public class ap_opatch_prereq extends PatchCheck {

    public ap_opatch_prereq(PatchChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Constants.NONE;
        this.stage = PatchStage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(final String oh, final String conName) throws IOException {
        synchronized(MultiJobSupport.class) {
            try {
                return runOpatch();
            }
            finally {
                markCheckIsCompleted(getCheckName());
            }
        }
    }

    private Action runOpatch() throws IOException {
        if (!config.isIncludeCreateTargetHome()) {
            return Action.newJavaResult("SUCCESS");
        }
        Path oPatch = Paths.get(config.getSourceHome(), "OPatch", "opatch");
        Path outputDir = config.getPath(PatchDirectory.PRECHECKS_DIR);
        Path outputDest = outputDir.resolve("patch_prereq.log");
        Set<Patchable> patchesToInstall = new LinkedHashSet<>(PatchUtilities.getPatchesToInstall(job));

        // nothing to check when there are no patches to install
        if (patchesToInstall.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }


        // Opatch only needs the list of patches to install.
        Path patchListFile = config.getPath(Directory.TEMP_DIR).resolve("patch_list.txt");
        Files.deleteIfExists(patchListFile);
        Files.createFile(patchListFile);
        for (Patchable patch : patchesToInstall){
            Path patchPath = patch.getPathToPatch();
            Files.write(patchListFile, (patchPath.toAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
        }
        String checkOption = config.isUseBaseImage()
                ? "checkConflictAmongPatchesWithDetail"
                : "checkConflictAgainstOHWithDetail";
        List<String> commandLine = new ArrayList<>();
        commandLine.add(oPatch.toString());
        commandLine.add("prereq");
        commandLine.add(checkOption);
        commandLine.add("-oh");
        commandLine.add(env.getOracleHome());
        commandLine.add("-customLogDir");
        commandLine.add(outputDir.getParent().toString());
        commandLine.add("-phBaseFile");
        commandLine.add(patchListFile.toString());
        ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getSourceEnv(config), logger);
        ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, outputDest.toString(), Collections.emptyList());
        String conflictResult = "Prereq \"" + checkOption + "\" failed";
        boolean preReqFailed = result.getLoggedOutput().contains(conflictResult);
        boolean conflictExistAmongPatches = config.isUseBaseImage() && preReqFailed && result
                .getLoggedOutput().contains("Summary of Conflict Analysis:");
        IgnoreOpatchConflict conflictType = config.getTargetHomeSettings().getConflictResolutionType();
        boolean needConflictResolution =  conflictExistAmongPatches && conflictType != IgnoreOpatchConflict.ERROR;
        if (needConflictResolution) {
            if (parseConflicts(result.getLoggedOutput()).isEmpty()) {
                return Action.newJavaResult(lang.txt("CONFLICT_RESOLUTION_FAILED"));
            }
        }
        if (needConflictResolution && !config.getPatchApplyBugNumbers().isEmpty()){
            // resolve conflicts and run again
            boolean isConflictingPatchesRemoved = resolveConflicts(result.getLoggedOutput(), conflictType);
            if (isConflictingPatchesRemoved) {
                return runOpatch();
            }
        }
        if (result.wasSuccessful() && result.getLoggedOutput().contains("OPatch succeeded") && !preReqFailed) {
            // exit code is 0 and "OPatch succeeded" is found in output
            return Action.newJavaResult("SUCCESS");
        } else {
            // otherwise report the entire output
            return Action.newJavaResult(result.getLoggedOutput());
        }
    }

    /**
     * Resolves the patch conflicts by either skipping patches or keeping the first patch.
     * @param opatchOutput output of opatch prereq command
     * @param conflictResolutionType type of conflict resolution (skip_all, keep_first, error)
     * @return true when the conflict resolution is successful, false otherwise
     */
    private boolean resolveConflicts(final String opatchOutput, final IgnoreOpatchConflict conflictResolutionType) {
        final Map<Integer, Set<Integer>> conflictingPatches = parseConflicts(opatchOutput);
        final List<Integer> patchOrder = ((PatchConfig)config).getPatchApplyBugNumbers();
        logger.info(lang.txt("CONFLICT_PATCHES", conflictingPatches.keySet().toString()));
        // if the conflicting patches contain patch numbers that are not present in the user provided apply order list
        // return false to indicate that conflict resolution failed.
        if (!(new HashSet<>(patchOrder).containsAll(conflictingPatches.keySet()))) {
            return false;
        }
        switch (conflictResolutionType) {
            case SKIP_ALL:
                Set<Integer> patchesToIgnore = new HashSet<>();
                conflictingPatches.forEach((patch, conflict) -> {
                    patchesToIgnore.add(patch); patchesToIgnore.addAll(conflict);
                });
                if (!patchesToIgnore.isEmpty()) {
                    ignoreConflictingPatches(patchesToIgnore);
                    return true;
                }
                break;
            case KEEP_FIRST:
                Set<Integer> patchesToIgnoreBasedOnOrder = handleConflictsBasedOnOrdering(conflictingPatches, patchOrder);
                return !patchesToIgnoreBasedOnOrder.isEmpty();
            default:
                logger.info(lang.txt("CONFLICT_RESOLUTION_INVALID", conflictResolutionType, ((PatchConfig)config).getPrefix()));
        }
        return false;
    }

    /**
     * Handles patch conflicts based on the user-provided apply order list.
     * This method ensures that conflicts are resolved by keeping patches according to their order in the list.
     * Patches that conflict with higher-priority patches are ignored.
     *
     * @param conflictingPatches a map where each key is a patch number and the value is a set of conflicting patches
     * @param orderedPatches the list of patches in the order specified by the user
     * @return the set of patches that were ignored
     */
    private Set<Integer> handleConflictsBasedOnOrdering(Map<Integer, Set<Integer>> conflictingPatches, List<Integer> orderedPatches) {
        BitSet markPatches = new BitSet(orderedPatches.size());
        for (int i = 0 ; i < orderedPatches.size(); i++) {
            if (!markPatches.get(i)) {
                int currentPatch = orderedPatches.get(i);
                Set<Integer> conflictSet = conflictingPatches.get(currentPatch);
                if (conflictSet != null && !conflictSet.isEmpty()) {
                    for (int j = i + 1; j < orderedPatches.size(); j++) {
                        if (conflictSet.contains(orderedPatches.get(j))) {
                            markPatches.set(j);
                        }
                    }
                }
            }
        }
        Set<Integer> patchesToIgnore = new HashSet<>();
        for (int i = 0; i < orderedPatches.size(); i++) {
            int patch = orderedPatches.get(i);
            if (markPatches.get(i)) {
                patchesToIgnore.add(patch);
            }
        }
        if (!patchesToIgnore.isEmpty()) {
            ignoreConflictingPatches(patchesToIgnore);
        }
        return patchesToIgnore;
    }

    /**
     * Removes specified patches from the current patch list and updates the job context with the ignored patches.
     * @param patchesToIgnore Set of patch IDs to be removed
     */
    private void ignoreConflictingPatches(Set<Integer> patchesToIgnore) {
        logger.info(lang.txt("CONFLICT_IGNORING_PATCHES", patchesToIgnore.toString()));
        // Remove patches identified for conflict resolution from the original patch list.
        final List<Patchable> currentPatches = PatchUtilities.getPatchesOrElse(job);
        currentPatches.removeIf(patch -> patchesToIgnore.contains(patch.getPatchId()));
        // Update the original patch apply order list by removing identified patches for consistency
        ((PatchConfig) config).removePatchApplyBugNumbers(patchesToIgnore);
        // Save the updated patch apply order list
        JobManagerUtils.saveSettings();
        if (!((PatchConfig) config).getPatchApplyBugNumbers().isEmpty()) {
            logger.info(lang
                    .txt("CONFLICT_REMAINING_PATCHES", ((PatchConfig) config).getPatchApplyBugNumbers().toString()));
        }
        // Record the ignored patches in the job context and cache
        addJobContext(PatchContext.ignored_conflicting_patches, patchesToIgnore.toString());
        ((PatchJob) job).saveToCache(PatchContext.ignored_conflicting_patches, patchesToIgnore);
        // cache the remaining patches to apply
        if (!currentPatches.isEmpty()){
            ((PatchJob) job).saveToCache(PatchContext.patches_to_apply, currentPatches);
        }
    }
    /**
     * determine conflicts among patches from opatch prereq output
     * @param output opatch prereq output
     * @return map of conflicting patches
     */
    private Map<Integer, Set<Integer>> parseConflicts(String output) {
        Map<Integer, Set<Integer>> conflictingPatches = new HashMap<>();
        Scanner scanner = new Scanner(output);
        Integer currentPatch = null;

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine().trim();
            if (line.startsWith("Patch :")) {
                currentPatch = Integer.parseInt(line.split(":")[1].trim());
            } else if (line.startsWith("Conflict with") && currentPatch != null) {
                Integer conflictingPatch = Integer.parseInt(line.split("with")[1].trim());
                conflictingPatches.computeIfAbsent(currentPatch, k -> new HashSet<>()).add(conflictingPatch);
                conflictingPatches.computeIfAbsent(conflictingPatch, k -> new HashSet<>()).add(currentPatch);
            }
        }
        scanner.close();
        return conflictingPatches;
    }
}
