package oracle.patch.patchzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.context.Constants;
import oracle.commons.xml.XmlUtilities;
import oracle.commonx.lang.Language;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.PATCH100;

import org.xml.sax.SAXException;

/**
 * A zip holding several patches below one top folder named after the bundle number:
 * &lt;bundle&gt;/&lt;patch&gt;/etc/config/inventory.xml for each patch, with an optional
 * &lt;bundle&gt;/bundle.xml describing the bundle. A bundle whose description starts with
 * {@link Constants#MRP_TEXT_ABSTRACT} is an {@link MrpInventory}.
 */
public class MergePatchInventory implements Patchable, Serializable {

    /**
     * Name of the file describing the bundle, below the top folder of the zip.
     */
    static final String BUNDLE_DESCRIPTOR = "bundle.xml";

    private static final Pattern START_WITH_NUMBER_PATTERN = Pattern.compile("^\\d");
    private static final Pattern SUB_INVENTORY_PATTERN = Pattern.compile("^(\\d+)/(\\d+)/etc/config/inventory\\.xml$");

    private final String localZipPath;
    private final int patchId;
    private final String description;
    private final List<Patchable> inventoryList;

    MergePatchInventory(final Path localZipPath, final int patchId, final String description,
                        final List<Patchable> inventoryList) {
        this.localZipPath = localZipPath.toString();
        this.patchId = patchId;
        this.description = description;
        this.inventoryList = Collections.unmodifiableList(new ArrayList<>(inventoryList));
    }

    /**
     * Read a zip with several patch inventories.
     *
     * @param zipFile the zip file
     * @return the merge patch, or empty when the inventories of the zip's numbered folders do not
     * all stand one level below one top folder named after a number
     * @throws IOException the zip cannot be read
     * @throws AutoPatchException an inventory cannot be read
     */
    public static Optional<MergePatchInventory> newInstance(final ZipFile zipFile) throws IOException, AutoPatchException {
        final Path zipPath = Paths.get(zipFile.getName());
        final List<ZipEntry> inventoryEntries = zipFile.stream()
                .filter(entry -> entry.getName().endsWith("etc/config/inventory.xml"))
                .filter(entry -> START_WITH_NUMBER_PATTERN.matcher(entry.getName()).find())
                .collect(Collectors.toList());

        String topFolder = null;
        final List<Patchable> inventories = new ArrayList<>();
        for (ZipEntry entry : inventoryEntries) {
            final Matcher matcher = SUB_INVENTORY_PATTERN.matcher(entry.getName());
            if (!matcher.matches()) {
                return Optional.empty();
            }
            if (topFolder == null) {
                topFolder = matcher.group(1);
            } else if (!topFolder.equals(matcher.group(1))) {
                return Optional.empty();
            }
            try (InputStream inventoryContent = zipFile.getInputStream(entry)) {
                inventories.add(ZipInventory.newInstance(inventoryContent, zipPath));
            }
        }
        if (topFolder == null) {
            return Optional.empty();
        }

        final int bundleId = Integer.parseInt(topFolder);
        final Optional<String> bundleDescription = readBundleDescription(zipFile, zipPath, topFolder);
        final String description = bundleDescription.orElseGet(() -> Language.getInstance().txt("MPI_DESCRIPTION",
                bundleId,
                inventories.stream().map(Patchable::getDescription).collect(Collectors.joining("; "))));

        final Optional<String> mrpVersion = MrpInventory.getMrpVersion(description);
        if (mrpVersion.isPresent()) {
            return Optional.of(new MrpInventory(zipPath, bundleId, description, inventories, mrpVersion.get()));
        }
        return Optional.of(new MergePatchInventory(zipPath, bundleId, description, inventories));
    }

    private static Optional<String> readBundleDescription(final ZipFile zipFile, final Path zipPath, final String topFolder)
            throws IOException, AutoPatchException {
        final Optional<InputStream> descriptorO =
                ZipUtils.getInputStreamFromFileInsideZip(zipFile, Paths.get(topFolder, BUNDLE_DESCRIPTOR));
        if (!descriptorO.isPresent()) {
            return Optional.empty();
        }
        try (InputStream descriptor = descriptorO.get()) {
            return XmlUtilities.getNodeValue(XmlUtilities.loadXml(descriptor), "patch_description")
                    .map(String::trim)
                    .filter(text -> !text.isEmpty());
        } catch (ParserConfigurationException | SAXException e) {
            throw new PATCH100(e, zipPath);
        }
    }

    /**
     * @return the patches of the bundle, one {@link ZipInventory} each
     */
    public List<Patchable> getInventoryList() {
        return this.inventoryList;
    }

    @Override
    public Path getPathToPatch() {
        return Paths.get(this.localZipPath);
    }

    @Override
    public int getPatchId() {
        return this.patchId;
    }

    /**
     * @return the platform of the first patch built for a platform, 0 if all patches are generic,
     * -1 when unknown
     */
    @Override
    public int getPlatformId() {
        final List<Integer> platforms = this.inventoryList.stream()
                .map(Patchable::getPlatformId)
                .collect(Collectors.toList());
        return platforms.stream()
                .filter(id -> id > 0)
                .findFirst()
                .orElse(platforms.contains(0) ? 0 : -1);
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return "MergePatchInventory{" +
                "localZipPath=" + localZipPath +
                ", patchId=" + patchId +
                ", description='" + description + '\'' +
                ", inventoryList=" + inventoryList.stream()
                        .map(patch -> String.valueOf(patch.getPatchId()))
                        .collect(Collectors.joining(",")) +
                '}';
    }
}
