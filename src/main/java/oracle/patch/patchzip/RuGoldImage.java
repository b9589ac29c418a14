package oracle.patch.patchzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.commons.helpers.Utilities;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.utils.errors.AutoPatchException;

/**
 * A gold image: the zip of a whole Oracle Home with a Release Update and other patches already
 * installed. The patches are read from the inventory of the home inside the zip
 * (inventory/oneoffs/&lt;patch&gt;/etc/config/inventory.xml); the Release Update among them gives
 * the version, platform and patch number of the image.
 */
public class RuGoldImage implements RU, Serializable {

    private static final Pattern ONEOFF_INVENTORY_PATTERN =
            Pattern.compile("^(.*/)?inventory/oneoffs/(\\d+)/etc/config/inventory\\.xml$");

    private final String localZipPath;
    private final String version;
    private final String description;
    private final int patchId;
    private final int platformId;
    private final List<Integer> includedBugs;
    private final Set<PatchApply> completedPatchApplies = EnumSet.noneOf(PatchApply.class);
    private final List<Integer> completedPatches = new ArrayList<>();

    RuGoldImage(final Path localZipPath, final String version, final String description,
                final int patchId, final int platformId, final List<Integer> includedBugs) {
        this.localZipPath = localZipPath.toString();
        this.version = version;
        this.description = description;
        this.patchId = patchId;
        this.platformId = platformId;
        this.includedBugs = Collections.unmodifiableList(new ArrayList<>(includedBugs));
    }

    /**
     * Read a zip without patch inventories at its top level. A supported base image gives a
     * {@link BaseImageInstall}; a home with a Release Update installed gives a gold image.
     *
     * @param zipFile the zip file
     * @return the image, or empty if the zip is neither
     * @throws IOException the zip cannot be read
     * @throws AutoPatchException an inventory of the home cannot be read
     */
    public static Optional<RuGoldImage> newInstance(final ZipFile zipFile) throws IOException, AutoPatchException {
        final Path zipPath = Paths.get(zipFile.getName());
        final List<ZipEntry> oneOffEntries = zipFile.stream()
                .filter(entry -> ONEOFF_INVENTORY_PATTERN.matcher(entry.getName()).matches())
                .collect(Collectors.toList());

        final Optional<SupportedBaseImage> baseImageO = SupportedBaseImage.findImage(zipPath);
        if (baseImageO.isPresent()) {
            // the patches of a base image are named by their inventory folders
            final List<Integer> installedPatches = oneOffEntries.stream()
                    .map(entry -> ONEOFF_INVENTORY_PATTERN.matcher(entry.getName()))
                    .filter(Matcher::matches)
                    .map(matcher -> Integer.valueOf(matcher.group(2)))
                    .distinct()
                    .collect(Collectors.toList());
            return Optional.of(new BaseImageInstall(zipPath, baseImageO.get(), installedPatches,
                    zipFile.stream().mapToLong(ZipEntry::getSize).filter(size -> size > 0).sum()));
        }

        final List<ZipInventory> installedPatches = new ArrayList<>();
        for (ZipEntry entry : oneOffEntries) {
            try (InputStream inventoryContent = zipFile.getInputStream(entry)) {
                installedPatches.add(ZipInventory.newInstance(inventoryContent, zipPath));
            }
        }

        final Optional<RuInventory> releaseUpdateO = installedPatches.stream()
                .filter(patch -> patch instanceof RuInventory)
                .map(patch -> (RuInventory) patch)
                .max((ru1, ru2) -> Utilities.cmpVersions(ru1.getVersion(), ru2.getVersion()));
        if (!releaseUpdateO.isPresent()) {
            return Optional.empty();
        }
        final RuInventory releaseUpdate = releaseUpdateO.get();
        return Optional.of(new RuGoldImage(zipPath, releaseUpdate.getVersion(), releaseUpdate.getDescription(),
                releaseUpdate.getPatchId(), releaseUpdate.getPlatformId(), getPatchIds(installedPatches)));
    }

    private static List<Integer> getPatchIds(final List<? extends Patchable> patches) {
        return patches.stream()
                .map(Patchable::getPatchId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * @return the patch numbers of all patches installed in the image
     */
    public List<Integer> getIncludedBugs() {
        return this.includedBugs;
    }

    /**
     * @param ruVersion the Release Update version asked for, e.g. 19.21
     * @param bugs the patch numbers that must be installed in the image as well
     * @return true when the image is at that Release Update and holds all those patches
     */
    public boolean matchesRuAndBugs(final String ruVersion, final List<Integer> bugs) {
        return ruVersion != null && Utilities.cmpVersions(this.version, ruVersion) == 0
                && this.includedBugs.containsAll(bugs);
    }

    /**
     * Record which of the requested patch types the image already holds, and the patches they
     * bring. See {@link #getIncludedPatches()} and {@link #skipLocator(PatchApply)}.
     *
     * @param patchApplyMap the patch numbers of each requested patch type, empty when not known
     * @param patchApplyList the requested patch types
     */
    public void computeCompletedPatchApplyList(final Map<PatchApply, Optional<List<Integer>>> patchApplyMap,
                                               final Set<PatchApply> patchApplyList) {
        this.completedPatchApplies.clear();
        this.completedPatchApplies.addAll(getCompletedPatchApplies(patchApplyMap, patchApplyList));

        final Set<Integer> patches = new LinkedHashSet<>();
        patches.add(this.patchId);
        for (PatchApply apply : this.completedPatchApplies) {
            // the patch numbers asked for by number are validated by their own locator
            if (apply != PatchApply.PATCH_NUMBER) {
                patchApplyMap.getOrDefault(apply, Optional.empty()).ifPresent(patches::addAll);
            }
        }
        this.completedPatches.clear();
        this.completedPatches.addAll(patches);
    }

    /**
     * @param patchApplyMap the patch numbers of each requested patch type, empty when not known
     * @param patchApplyList the requested patch types
     * @return how many of the requested patch types the image holds
     */
    public int getPatchApplyScore(final Map<PatchApply, Optional<List<Integer>>> patchApplyMap,
                                  final Set<PatchApply> patchApplyList) {
        return getCompletedPatchApplies(patchApplyMap, patchApplyList).size();
    }

    /**
     * @param useGoldImage how the gold image is to be used
     * @param patchApplyList the requested patch types
     * @return true when the image must hold every requested patch and does not
     */
    public boolean hasMissingPatches(final GoldImage useGoldImage, final Set<PatchApply> patchApplyList) {
        if (useGoldImage == GoldImage.AUTO) {
            return false;
        }
        return patchApplyList.stream()
                .filter(apply -> apply != PatchApply.AU)
                .anyMatch(apply -> !this.completedPatchApplies.contains(apply));
    }

    /**
     * @param apply a patch type
     * @return true when the image already holds that patch type, so it need not be located
     */
    public boolean skipLocator(final PatchApply apply) {
        return this.completedPatchApplies.contains(apply);
    }

    private Set<PatchApply> getCompletedPatchApplies(final Map<PatchApply, Optional<List<Integer>>> patchApplyMap,
                                                     final Set<PatchApply> patchApplyList) {
        final Set<PatchApply> completed = EnumSet.noneOf(PatchApply.class);
        for (PatchApply apply : patchApplyList) {
            switch (apply) {
                case RU:
                case BASE_IMAGE:
                    // the image is a whole home at its Release Update
                    completed.add(apply);
                    break;
                case AU:
                case OPATCH:
                    break;
                default:
                    final Optional<List<Integer>> bugs = patchApplyMap.getOrDefault(apply, Optional.empty());
                    if (bugs.isPresent() && this.includedBugs.containsAll(bugs.get())) {
                        completed.add(apply);
                    }
                    break;
            }
        }
        // the OPatch of the image serves as long as no patch is left to install on top of it
        final boolean nothingToInstall = patchApplyList.stream()
                .filter(PatchApply::isInstalledByOPatch)
                .allMatch(completed::contains);
        if (patchApplyList.contains(PatchApply.OPATCH) && nothingToInstall) {
            completed.add(PatchApply.OPATCH);
        }
        return completed;
    }

    @Override
    public List<Integer> getIncludedPatches() {
        return this.completedPatches.isEmpty() ?
                Collections.singletonList(this.patchId) :
                Collections.unmodifiableList(this.completedPatches);
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public Path getPathToPatch() {
        return Paths.get(this.localZipPath);
    }

    @Override
    public int getPatchId() {
        return this.patchId;
    }

    @Override
    public int getPlatformId() {
        return this.platformId;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return "RuGoldImage{" +
                "localZipPath=" + localZipPath +
                ", version='" + version + '\'' +
                ", description='" + description + '\'' +
                ", patchId=" + patchId +
                ", platformId=" + platformId +
                ", includedBugs=" + includedBugs.size() +
                ", completedPatchApplies=" + completedPatchApplies +
                '}';
    }
}
