package oracle.patch.patchzip;

import java.nio.file.Path;
import java.util.List;

import oracle.commonx.lang.Language;

/**
 * The base image of a database release, e.g. LINUX.X64_193000_db_home.zip: a supported image
 * recognized by its name, size and checksum, from which a new Oracle Home is installed.
 */
public class BaseImageInstall extends RuGoldImage {

    private final int majorVersion;
    private final long extractedSize;

    BaseImageInstall(final Path localZipPath, final SupportedBaseImage baseImage,
                     final List<Integer> installedPatches, final long extractedSize) {
        super(localZipPath,
                baseImage.getVersion().val(),
                Language.getInstance().txt("BII_DESCRIPTION", baseImage.getVersion().val(), baseImage.getFirstFileName()),
                baseImage.getBugId(),
                baseImage.getPlatform().getId(),
                installedPatches);
        this.majorVersion = baseImage.getMajorVersion();
        this.extractedSize = extractedSize;
    }

    /**
     * @return the database major version of the image, e.g. 19
     */
    public int getMajorVersion() {
        return this.majorVersion;
    }

    /**
     * @return the number of bytes the image takes once extracted
     */
    public long getExtractedSize() {
        return this.extractedSize;
    }

    /**
     * @return the patches installed in the base image
     */
    @Override
    public List<Integer> getIncludedPatches() {
        return getIncludedBugs();
    }

    @Override
    public String toString() {
        return "BaseImageInstall{" +
                "majorVersion=" + majorVersion +
                ", extractedSize=" + extractedSize + "} " +
                super.toString();
    }
}
