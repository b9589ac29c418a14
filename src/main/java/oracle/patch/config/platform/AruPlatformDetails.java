package oracle.patch.config.platform;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.patchzip.SupportedBaseImage;
import oracle.patch.pojo.InstallGroup;
import oracle.patch.utils.errors.PATCH107;

/**
 * Contains information about a platform we support running within.
 *
 */
public enum AruPlatformDetails {
    AIX_X64(new AruPlatform(212, 212, "IBM AIX on POWER Systems (64-bit)"), Collections.singletonMap(19, SupportedBaseImage.AIX_X64_19_3), "aix.x64", "aix64-5l"),
    ARM_X64(new AruPlatform(541, 541, "Linux ARM 64-bit"), Collections.singletonMap(19, SupportedBaseImage.ARM_X64_19_19), "arm.x64", "linux-arm-64"),
    LINUX_X64(new AruPlatform(226, 226, "Linux x86-64"), () -> {
        Map<Integer, SupportedBaseImage> baseImages = new HashMap<>();
        baseImages.put(19, SupportedBaseImage.LINUX_X64_19_3);
        baseImages.put(21, SupportedBaseImage.LINUX_X64_21_3);
        return baseImages;
    }, "linux.x64", "linux-x86-64"),
    SOLARIS_X64(new AruPlatform(267, 267, "Oracle Solaris on x86-64 (64-bit)"), Collections.singletonMap(19, SupportedBaseImage.SOLARIS_X64_19_5), "solaris.x64", "solaris86-64"),
    SPARC_X64(new AruPlatform(23, 23, "Oracle Solaris on SPARC (64-bit)"), Collections.singletonMap(19, SupportedBaseImage.SPARC_X64_19_3), "sparc.x64", "solaris64"),
    WINDOWS_X64(new AruPlatform(233, 233, "Microsoft Windows x64 (64-bit)"), () -> {
        Map<Integer, SupportedBaseImage> baseImages = new HashMap<>();
        baseImages.put(19, SupportedBaseImage.WINDOWS_X64_19_3);
        baseImages.put(21, SupportedBaseImage.WINDOWS_X64_21_3);
        return baseImages;
    }, "windows.x64", "mswin-x86-64");

    /**
     * The {@link AruPlatform} we're wrapping
     */
    private final AruPlatform aruPlatform;

    /**
     * The {@link SupportedBaseImage} we're wrapping
     */
    private final Map<Integer, SupportedBaseImage> baseImages;

    /**
     * The alias used in the config file.
     */
    private final String configAlias;

    /**
     * The string used in the ARU OS field (for matching upgrade packages)
     */
    private final String osFilename;

    AruPlatformDetails(AruPlatform aruPlatform, Map<Integer, SupportedBaseImage> baseImages,
                       String configAlias, String osFilename) {
        this.aruPlatform = aruPlatform;
        this.baseImages = baseImages;
        this.configAlias = configAlias;
        this.osFilename = osFilename;
    }

    AruPlatformDetails(AruPlatform aruPlatform, Supplier<Map<Integer, SupportedBaseImage>> baseImages,
                       String configAlias, String osFilename) {
        this.aruPlatform = aruPlatform;
        this.baseImages = baseImages.get();
        this.configAlias = configAlias;
        this.osFilename = osFilename;
    }

    public AruPlatform getAruPlatform() {
        return aruPlatform;
    }

    public int getId() {
        return aruPlatform.getId();
    }

    /**
     * @return the corresponding {@link SupportedBaseImage} for this platform, or empty if we don't have one.
     */
    public Optional<SupportedBaseImage> getBaseImageForVersion(int majorVersion) {
        return Optional.ofNullable(baseImages.get(majorVersion));
    }

    /**
     * @return alias used in config file.
     */
    public String getConfigAlias() {
        return configAlias;
    }

    public String getOsFilename() {
        return osFilename;
    }

    public boolean isWindows() {
        return this == WINDOWS_X64;
    }

    public boolean isLinux() {
        return this == LINUX_X64;
    }

    /**
     * @return "DATABASE RELEASE UPDATE" except on windows, where this is instead "WINDOWS DATABASE BUNDLE PATCH"
     */
    public String getRuText() {
        return isWindows() ? "WINDOWS DATABASE BUNDLE PATCH" : "DATABASE RELEASE UPDATE";
    }

    /**
     * @param ruVersion {@link Patch#getVersionString()}
     * @return the RU description {@link Pattern} appropriate for this platform
     */
    public Pattern getRuDescriptionPattern(String ruVersion) {
        return isWindows() ? Pattern.compile(String.format("^Oracle Database %s[\\d.]+ WINDBBP$", ruVersion))
                : Pattern.compile(String.format("^Oracle Database %s[\\d.]+ DBRU$", ruVersion));
    }

    /**
     * @return {@link AruPlatform} to use when looking up DPBP patches for this platform
     */
    public AruPlatform getDPBPPlatform() {
        return isWindows() ? aruPlatform : AruPlatform.GENERIC;
    }

    /**
     * @param ruVersion {@link Patch#getVersionString()}
     * @return the DPBP description to use when looking up DPBP patches for this platform
     */
    public String getDPBPDescription(String ruVersion) {
        if (isWindows()) {
            if (Utilities.cmpVersions(ruVersion, "19.25") >= 0)
                return String.format("TRACKING BUG FOR %s.0.0.0 DATAPUMP BUNDLE PATCH FOR WINDOWS", ruVersion);
            else
                return String.format("TRACKING BUG FOR WINDOWS DATAPUMP BUNDLE PATCH %s.0.0.0", ruVersion);
        }
        return String.format("DATAPUMP BUNDLE PATCH %s", ruVersion);
    }

    public Optional<Path> getOraInstPath() {
        switch (this) {
            case LINUX_X64:
            case AIX_X64:
            case ARM_X64:
                return Optional.of(Paths.get("/etc", "oraInst.loc"));
            case SOLARIS_X64:
            case SPARC_X64:
                return Optional.of(Paths.get("/var", "opt", "oracle", "oraInst.loc"));
        }

        return Optional.empty();
    }

    public Optional<Map<InstallGroup, String>> getInstallMap(Path sourceOH, UpgLogger logger)
            throws COM103, PATCH107 {
        switch (this) {
            case LINUX_X64:
            case ARM_X64:
                return Optional.of(new ParseConfigC(sourceOH, logger).getGroupMap());
            case AIX_X64:
            case SOLARIS_X64:
            case SPARC_X64:
                return Optional.of(new ParseConfigS(sourceOH, logger).getGroupMap());
            case WINDOWS_X64:
                return Optional.empty();

        }

        return Optional.empty();
    }

    /**
     * @param osName the current operating system name
     * @return the appropriate alias to use in the configuration file for the current machine, defaulting to Linux
     *      if not a known platform.
     */
    public static String getDefaultConfigAlias(String osName, String osArch) {
        AruPlatformDetails platform;
        if (osName.contains("windows"))
            platform = AruPlatformDetails.WINDOWS_X64;
        else if (osName.contains("sunos"))
            platform = osArch.contains("sparc") ? AruPlatformDetails.SPARC_X64 : AruPlatformDetails.SOLARIS_X64;
        else if (osName.contains("aix"))
            platform = AruPlatformDetails.AIX_X64;
        else
            platform = (osArch.contains("aarch64")) ? AruPlatformDetails.ARM_X64 : AruPlatformDetails.LINUX_X64;

        return platform.getConfigAlias();
    }

    public static List<SupportedBaseImage> getSupportedImages() {
        return Arrays.stream(AruPlatformDetails.values())
                .map(aruPlatform -> aruPlatform.baseImages.values())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public static Optional<AruPlatform> getAruPlatformFromImage(SupportedBaseImage baseImage) {
        return Arrays.stream(AruPlatformDetails.values())
                .filter(aruPlatform -> aruPlatform.baseImages.containsValue(baseImage))
                .map(AruPlatformDetails::getAruPlatform)
                .findAny();
    }

    public static Optional<AruPlatform> getPlatformFromFilename(Path filename) {
        String name = filename.getFileName().toString().toLowerCase();
        for (AruPlatformDetails value : AruPlatformDetails.values()) {
            if (name.contains(value.osFilename))
                return Optional.of(value.aruPlatform);
        }
        return Optional.empty();
    }

    static Optional<String> getValue(String groupName) {
        if (groupName != null && !groupName.isEmpty())
            return Optional.of(groupName);
        return Optional.empty();
    }

    public static Optional<String> getPlatformName(long platformId) {
        for (AruPlatformDetails value : AruPlatformDetails.values()) {
            if (platformId == value.getId())
                return Optional.of(value.getAruPlatform().getName());
        }

        return Optional.empty();
    }

    /**
     * Used to define defaults for the configuration file
     *
     * @return default config alias for the current OS, or Linux default.
     */
    public static String getDefaultConfigAlias() {
        return getDefaultConfigAlias(Constants.OS_NAME, Constants.OS_ARCH);
    }
}
