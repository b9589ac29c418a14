/*
 * Base for patch locators whose results are AruPatchDownload objects; subclasses supply the
 * patches to use, the Oracle home check and the PatchApply. The shared helpers pick exactly one
 * ARU patch from a search result and set the inherited messageEN and message fields when none or
 * several match. They work out the target RU version, search the zip inventories in the config
 * folder with a predicate, and filter the per-config list in LocatePatchFiles.fileMap by type.
 * They also test "id;..." lines of patch tool output for patch ids.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.commons.aru.search.patch;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.jvalid.LocatePatchFiles;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.PatchApply;
import oracle.patch.utils.errors.AutoPatchException;

/**
 * Exposes the interface to obtain information on patches
 *
 */
public abstract class PatchLocator extends AbstractLocator<AruPatchDownload> {


    protected PatchLocator(UpgLogger logger) {
        super(logger);
    }

    public abstract List<Patchable> getPatchesToUse(PatchConfig patchConfig) throws IOException, AutoPatchException;
    public abstract int validatePatchInOH(PatchConfig config, List<String> output);
    public abstract PatchApply getPatchApply();

    /**
     * Gets a {@literal aru patchDownload} for a particular patch for installation
     *
     * @param patches a list of possible {@literal aru patches} which were found to be compatible for a particular target
     * @param noMatchMsgEN English message used when no patch matches
     * @param noMatchMsg message used when no patch matches
     * @param tooManyMatchesEN English message used when more than one patch matches
     * @param tooManyMatches message used when more than one patch matches
     * @return an optional download instance
     */
    Optional<AruPatchDownload> getFilesForOnePatch(final List<patch> patches, String noMatchMsgEN, String noMatchMsg, String tooManyMatchesEN, String tooManyMatches) {
        // Only a list of exactly one yields a download; for example, two matches set both message
        // fields to the too-many texts and return empty, so callers must read messageEN and
        // message after an empty result.
        int numberOfPatches = patches.size();
        logger.info(lang.entxt("LOG_ONE_VALUE", numberOfPatches));
        if (numberOfPatches == 0) {
            messageEN = noMatchMsgEN;
            message = noMatchMsg;
            return Optional.empty();
        }
        if (numberOfPatches > 1) {
            messageEN = tooManyMatchesEN;
            message = tooManyMatches;
            return Optional.empty();
        }
        return Optional.of(new AruPatchDownload(patches.get(0)));
    }

    String getVersion(PatchConfig config) {
        // orElse evaluates its argument first, so the expected version is computed and logged even
        // when the config already has an RU version.
        return config.getRUVersion()
                .orElse(getExpectedTargetVersion(config));
    }

    String getExpectedTargetVersion(PatchConfig config) {
        int majorVersion = Utilities.getMajorVersion(config.getSourceVersion());
        // A releaseMap entry for this config wins; otherwise the current RU for the source major
        // version is used, and it is still computed first because getOrDefault takes an evaluated
        // default.
        String version = ApplyRU.releaseMap.getOrDefault(config,
                PatchUtilities.getCurrentVersionForRu(majorVersion).getRuVersion());
        String ruVersion = PatchUtilities.convertVersionToRUVersion(version);
        logger.info(lang.entxt("LOG_ONE_VALUE", ruVersion));
        return ruVersion;
    }

    Optional<Patchable> findSpecificPatch(PatchConfig config, Predicate<Patchable> ziPredicate) throws AutoPatchException, IOException {
        // The comparator ties every pair, and Stream.max keeps the earlier element on ties, so
        // this returns the first matching inventory.
        return findMaxPatch(config, ziPredicate, (o1, o2) -> 0);
    }

    Optional<Patchable> findSpecificPatch(List<Patchable> inventories, Predicate<Patchable> ziPredicate) {
        return inventories.stream()
                .filter(ziPredicate)
                .findFirst();
    }

    Optional<Patchable> findMaxPatch(PatchConfig config, Predicate<Patchable> ziPredicate, Comparator<Patchable> compare) throws AutoPatchException, IOException {
        // The inventories are read again from the config folder on each call, and errors from
        // ZipUtils propagate as declared.
        return ZipUtils.getZipInventories(config.getFolder()).stream()
                .filter(ziPredicate)
                .max(compare);
    }

    private <T extends Patchable> List<T> getPatchableList(PatchConfig config, Class<T> t, Predicate<T> extraFilter) {
        // A missing or empty map entry gives an empty list; otherwise entries are kept only if
        // they are instances of t, then cast, then passed through extraFilter, and their
        // descriptions are logged.
        List<Patchable> patchableList = LocatePatchFiles.fileMap.get(config);
        if (patchableList != null && !patchableList.isEmpty()) {
            List<T> patches = patchableList.stream()
                    .filter(t::isInstance)
                    .map(t::cast)
                    .filter(extraFilter)
                    .collect(Collectors.toList());
            logger.info(lang.entxt("LOG_ONE_VALUE", patches.stream()
                                                           .map(Patchable::getDescription)
                                                           .collect(Collectors.toList())));
            return patches;
        }
        return Collections.emptyList();
    }

    <T extends Patchable> Optional<T> getOnePatchable(PatchConfig config, Class<T> t) {
        // An always-true filter, so any patchable of type t qualifies.
        return getOnePatchable(config, t, p -> true);
    }

    <T extends Patchable> Optional<T> getOnePatchable(PatchConfig config, Class<T> t, Predicate<T> extraFilter) {
        List<T> patchableList = getPatchableList(config, t, extraFilter);
        // Returns the earliest match in the fileMap list order, or empty.
        return patchableList.stream()
                .findFirst();
    }


    public static boolean patchOutputContainsPatch(List<String> patchList, Patchable patch) {
        return patchOutputContainsPatch(patchList, patch.getPatchId());
    }

    public static boolean patchOutputContainsPatch(List<String> patchList, int patchId) {
        // The semicolon after the id stops prefix matches, so id 12 matches "12;..." but not
        // "123;...".
        return patchList.stream().anyMatch(line -> line.startsWith(patchId + ";"));
    }

    public static boolean patchOutputContainsPatches(List<String> patchList, List<Integer> patchIds) {
        // The first semicolon field of every line is parsed as an integer, so a non-numeric first
        // field throws NumberFormatException; an empty patchIds list yields true.
        return patchList.stream().map(line -> Integer.parseInt(line.split(";")[0].trim())).collect(Collectors.toSet())
                .containsAll(patchIds);
    }
}
