package oracle.patch.pojo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.apply.ApplyAU;
import oracle.patch.apply.ApplyBaseImage;
import oracle.patch.apply.ApplyDPBP;
import oracle.patch.apply.ApplyJDK;
import oracle.patch.apply.ApplyMRP;
import oracle.patch.apply.ApplyOCW;
import oracle.patch.apply.ApplyOGG;
import oracle.patch.apply.ApplyOJVM;
import oracle.patch.apply.ApplyOPatch;
import oracle.patch.apply.ApplyPatchNumber;
import oracle.patch.apply.ApplyRU;
import oracle.patch.apply.ApplySDO;
import oracle.patch.apply.ApplyText;
import oracle.patch.apply.PatchLocator;
import oracle.patch.apply.ToolLocator;

/**
 * Enum of values used to specify type of patches to apply.
 *
 * Handles all the expected types of patches to be applied
 */
public enum PatchApply {

    AU,

    BASE_IMAGE,

    DPBP(true, false, true),

    JDK,

    MRP(true, false, true),

    OCW,

    /** Oracle GoldenGate Release Updates */
    OGGRU,

    OJVM(true, false, false),

    OPATCH,

    PATCH_NUMBER,

    PATCH_555_1,

    RECOMMENDED,

    RU,

    SDOBP,

    /** SQLcl */
    SQLCL,

    TEXT,

    TOOLS,

    TZ;

    private final boolean supportedOn19;
    private final boolean supportedOn21;
    private final boolean supportedOn23;

    /** A list of all options which will require a connection to the ARU portal */
    public static final List<PatchApply> REQUIRES_ARU_CONNECTION = Arrays.asList(RU, OPATCH, DPBP,  OCW, OJVM, JDK, MRP, PATCH_NUMBER, PATCH_555_1, TZ);

    PatchApply() {
        this(true, true, true);
    }

    PatchApply(boolean supportedOn19, boolean supportedOn21, boolean supportedOn23) {
        this.supportedOn19 = supportedOn19;
        this.supportedOn21 = supportedOn21;
        this.supportedOn23 = supportedOn23;
    }

    /**
     * Fetches the candidate modes for the current Alias being handled.
     *
     * @param version the database version (19, 21 or 23)
     *
     * @return A list containing the candidate modes.
     *
     * @throws IllegalArgumentException if RECOMMENDED is resolved for an unsupported version.
     */
    public List<PatchApply> resolveAliases(int version) {
        switch (this) {
            // Keep only the recommended steps supported on the given version
            case RECOMMENDED: {
                List<PatchApply> originalList = Arrays.asList(
                        RU,
                        OPATCH,
                        DPBP,
                        OJVM,
                        AU);
                switch (version) {
                    case 19: return originalList.stream()
                            .filter(apply -> apply.supportedOn19)
                            .collect(Collectors.toList());
                    case 21: return originalList.stream()
                            .filter(apply -> apply.supportedOn21)
                            .collect(Collectors.toList());
                    case 23: return originalList.stream()
                            .filter(apply -> apply.supportedOn23)
                            .collect(Collectors.toList());
                    default:
                        throw new IllegalArgumentException(String.valueOf(version));
                }
            }
            case TOOLS:
                return Arrays.asList(
                        AU,
                        OPATCH,
                        SQLCL);

            default:
                return Collections.singletonList(this);
        }
    }

    public boolean isSupported() {
        switch (this) {
            case RECOMMENDED:
            case DPBP:
            case JDK:
            case MRP:
            case OCW:
            case OJVM:
            case OPATCH:
            case PATCH_NUMBER:
            case RU:
            case AU:
            case SDOBP:
            case TEXT:
                return true;

            case SQLCL:
            case TOOLS:
            default:
                return false;
        }
    }

    /**
     * Gets an Optional of a patch locator.
     *
     * Resolves the applicable patch locator to use based on patching target
     *
     * @param logger the logger to use.
     *
     * @return A patch locator if available. Will be empty if none allowed.
     * Maybe patch locator for desired type
     */
    public Optional<PatchLocator> getLocator(UpgLogger logger) {
        PatchLocator patchLocator;

        switch (this) {
            case DPBP:
                patchLocator = new ApplyDPBP(logger);
                break;
            case JDK:
                patchLocator = new ApplyJDK(logger);
                break;
            case MRP:
                patchLocator = new ApplyMRP(logger);
                break;
            case OCW:
                patchLocator = new ApplyOCW(logger);
                break;
            case OJVM:
                patchLocator = new ApplyOJVM(logger);
                break;
            case OPATCH:
                patchLocator = new ApplyOPatch(logger);
                break;
            case PATCH_NUMBER:
                patchLocator = new ApplyPatchNumber(logger);
                break;
            case RU:
                patchLocator = new ApplyRU(logger);
                break;
            case SDOBP:
                patchLocator = new ApplySDO(logger);
                break;
            case TEXT:
                patchLocator = new ApplyText(logger);
                break;
            case BASE_IMAGE:
                patchLocator = new ApplyBaseImage(logger);
                break;
            case OGGRU:
                patchLocator = new ApplyOGG(logger);
                break;

            case SQLCL:
            case TOOLS:
            case RECOMMENDED:
            case AU:
            default:
                patchLocator = null;
                break;
        }

        return Optional.ofNullable(patchLocator);
    }

    /**
     * Gets an optional Tool Locator.
     *
     * @param logger the logger to use.
     *
     * @return A tool locator if one is present, otherwise an empty Optional.
     */
    public Optional<ToolLocator> getToolLocator(UpgLogger logger) {
        ToolLocator toolLocator;

        switch (this) {
            case AU:
                toolLocator = new ApplyAU(logger);
                break;
            case BASE_IMAGE:
            case DPBP:
            case JDK:
            case MRP:
            case OCW:
            case OGGRU:
            case OJVM:
            case OPATCH:
            case PATCH_NUMBER:
            case RU:
            case SDOBP:
            case SQLCL:
            case TEXT:
            case TOOLS:
            case RECOMMENDED:
            default:
                toolLocator = null;
                break;
        }

        return Optional.ofNullable(toolLocator);
    }

    public static List<PatchApply> getUnsupportedModes(int version) {
        switch (version) {
            case 19: return Arrays.stream(PatchApply.values())
                    .filter(apply -> !apply.supportedOn19)
                    .collect(Collectors.toList());
            case 21: return Arrays.stream(PatchApply.values())
                    .filter(apply -> !apply.supportedOn21)
                    .collect(Collectors.toList());
            case 23: return Arrays.stream(PatchApply.values())
                    .filter(apply -> !apply.supportedOn23)
                    .collect(Collectors.toList());
            default:
                throw new IllegalArgumentException(String.valueOf(version));
        }
    }

    /**
     * @return false for OPATCH, AU and BASE_IMAGE, true otherwise
     */
    public boolean isInstalledByOPatch() {
        switch (this) {
            case AU:
            case BASE_IMAGE:
            case OPATCH:
                return false;
            default:
                return true;
        }
    }
}
