/*
 * Describes a known base-image archive by its version, the file names it may carry, its size in
 * bytes, its checksum, its bug id and its download page, and declares one constant per listed
 * image. findImage decides whether a file on disk is one of the images that
 * AruPlatformDetails.getSupportedImages returns. It filters by name, existence and size before
 * computing any checksum, and records the matching checksum in the CheckSumStore singleton.
 * getExpectedBaseImage goes the other way: it takes the source major version of a patch
 * configuration and returns the image that the configuration's platform details expect.
 */
package oracle.patch.patchzip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.config.Settings;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.patch.apply.CheckSumStore;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.platform.AruPlatformDetails;

public class SupportedBaseImage {

    private final Version version;
    /**
     * Any of these names lets findImage consider a file, and the first one is the one reported by
     * getFirstFileName.
     */
    private final List<String> filenames;
    /**
     * Compared for exact equality with Files.size of the candidate file, so it is a byte count.
     */
    private final long size;
    /**
     * Hex text compared with equalsIgnoreCase, so the upper-case and lower-case entries in the
     * constants both match a computed checksum in either case.
     */
    private final String checksum;
    private final int bugId;
    private final String downloadSite;

    public SupportedBaseImage(Version version, List<String> filenames,
                              long size, String checksum, int bugId, String downloadSite) {
        this.version = version;
        this.filenames = filenames;
        this.size = size;
        this.checksum = checksum;
        this.bugId = bugId;
        this.downloadSite = downloadSite;
    }

    /**
     * Throws IllegalStateException, with no message, when AruPlatformDetails cannot map this image
     * to a platform.
     */
    public AruPlatform getPlatform() {
        return AruPlatformDetails.getAruPlatformFromImage(this)
                .orElseThrow(IllegalStateException::new);
    }

    public Version getVersion() {
        return this.version;
    }

    /**
     * Works from the zero-dot form of the version rather than from the Version object itself.
     */
    public int getMajorVersion() {
        return Utilities.getMajorVersion(version.to0DotVal());
    }

    public int getBugId() {
        return this.bugId;
    }

    public String getDownloadSite() {
        return this.downloadSite;
    }

    /**
     * Returns "N/A" for an empty name list; LINUX_X64_19_3 lists two names, so it yields the first
     * of them.
     */
    public String getFirstFileName() {
        return this.filenames.stream()
                .findFirst()
                .orElse("N/A");
    }

    /**
     * Returns empty for an unknown name or a missing file, and throws IOException if the size
     * cannot be read.
     */
    static Optional<SupportedBaseImage> findImage(final Path possibleImage) throws IOException {
        final List<String> allImageNames = getAllImageNames();

        // Only the bare file name is compared, exactly and case-sensitively, so a file renamed
        // away from every listed name is rejected without touching the disk.
        if (!allImageNames.contains(possibleImage.getFileName().toString())) {
            return Optional.empty();
        }

        if (!Files.exists(possibleImage)) {
            return Optional.empty();
        }

        // Size acts as a cheap prefilter: the stream is lazy, so a checksum is only computed for
        // candidates whose size already matches, and it is recomputed for each such candidate.
        final long size = Files.size(possibleImage);

        // The checksum test passes when CheckSumStore allows skipping it for this path and
        // expected value, or when the computed checksum matches. Because findFirst short-circuits,
        // peek records only the first image that passes both filters.
        return AruPlatformDetails.getSupportedImages()
                .stream()
                .filter(i -> i.size == size)
                .filter(i -> CheckSumStore.getInstance().skipChecksum(possibleImage, i.checksum) ||
                        i.checksum.equalsIgnoreCase(Utilities.fileCheckSum(possibleImage,
                                Settings.getInstance().getLogger())))
                .peek(i -> CheckSumStore.getInstance().record(possibleImage, i.checksum))
                .findFirst();
    }


    /**
     * Constant data checked by findImage and mapped to platforms by AruPlatformDetails; size and
     * checksum must describe the exact archive, or findImage will never match it.
     */
    public static final SupportedBaseImage LINUX_X64_19_3 = new SupportedBaseImage(Version.V193,
            Arrays.asList("LINUX.X64_193000_db_home.zip", "V982063-01.zip"),
            3059705302L,
            "BA8329C757133DA313ED3B6D7F86C5AC42CD9970A28BF2E6233F3235233AA8D8",
            29679525,
            "https://www.oracle.com/database/technologies/oracle19c-linux-downloads.html");
    public static final SupportedBaseImage WINDOWS_X64_19_3 = new SupportedBaseImage(Version.V193,
            Collections.singletonList("WINDOWS.X64_193000_db_home.zip"),
            3105763999L,
            "64d92018207829833bd4d00f1a7fb40c531c8a4a68ded9e430a5d6fbaedaca95",
            29870791,
            "https://www.oracle.com/database/technologies/oracle19c-windows-downloads.html");
    public static final SupportedBaseImage ARM_X64_19_19 = new SupportedBaseImage(Version.V19_19,
            Collections.singletonList("LINUX.ARM64_1919000_db_home.zip"),
            2415583176L,
            "44e9fa1b5ca84781bb496fe200b9bd648438819f053b4227b74e5622d959f125",
            35492542,
            "https://www.oracle.com/database/technologies/oracle19c-linux-arm64-downloads.html");
    public static final SupportedBaseImage SPARC_X64_19_3 = new SupportedBaseImage(Version.V193,
            Collections.singletonList("SOLARIS.SPARC64_193000_db_home.zip"),
            2988476192L,
            "ac52bfd8c82bb1b72478ee0cbdba60f2cf5c46c02b2aef60e0d54253b3f02309",
            29690940,
            "https://www.oracle.com/database/technologies/oracle19c-solarisx86-downloads.html");
    public static final SupportedBaseImage SOLARIS_X64_19_5 = new SupportedBaseImage(Version.V195,
            Collections.singletonList("SOLARIS.X64_195000_db_home.zip"),
            2893531744L,
            "4863827ce7ae00c2783e4a5ab6b00a02658de8fa37c549f196bd2e8b4f47bd15",
            32633786,
            "https://www.oracle.com/database/technologies/oracle19c-solarisx86-1950000-downloads.html");
    public static final SupportedBaseImage AIX_X64_19_3 = new SupportedBaseImage(Version.V193,
            Collections.singletonList("AIX.PPC64_193000_db_home.zip"),
            3472058711L,
            "03cb2aff2984b47597108572048d4ee432c7e05a74362829f5ddb5540baf56b1",
            29818659,
            "https://www.oracle.com/database/technologies/oracle19c-aix-193000-downloads.html");

    public static final SupportedBaseImage LINUX_X64_21_3 = new SupportedBaseImage(Version.V213,
            Collections.singletonList("LINUX.X64_213000_db_home.zip"),
            3109225519L,
            "C05D5C32A72B9BF84AB6BABB49AEE99CBB403930406AABE3CF2F94F1D35E0916",
            33207792,
            "https://www.oracle.com/database/technologies/oracle21c-linux-downloads.html");

    public static final SupportedBaseImage WINDOWS_X64_21_3 = new SupportedBaseImage(Version.V213,
            Collections.singletonList("WINDOWS.X64_213000_db_home.zip"),
            2661783521L,
            "85A41B94BCCAE23FE2AF3F3D1D3D9E7E93E13F32AD7731DCF72D1CC6763C04AD",
            33442099,
            "https://www.oracle.com/database/technologies/oracle21c-windows-downloads.html");

    /**
     * Throws IllegalArgumentException whose message is only the major version number when the
     * platform has no image for it.
     */
    public static SupportedBaseImage getExpectedBaseImage(PatchConfig patchConfig) {
        int majorVersion = Utilities.getMajorVersion(patchConfig.getSourceVersion());

        Optional<SupportedBaseImage> expectedBaseImageO =
                patchConfig.getAruPlatformDetails().getBaseImageForVersion(majorVersion);

        return expectedBaseImageO.orElseThrow(() ->
                new IllegalArgumentException(String.valueOf(majorVersion)));
    }

    /**
     * Flattens the name lists of every supported image into one list, so LINUX_X64_19_3 adds two
     * entries; duplicates are kept, which does not affect the contains check.
     */
    private static List<String> getAllImageNames() {
        return AruPlatformDetails.getSupportedImages()
                .stream()
                .map(image -> image.filenames)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
