package oracle.patch.patchzip;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.patch.config.platform.AruPlatformDetails;

/**
 * An OPatch release, either a p6880880 zip of the patch folder or the OPatch folder of a home.
 * The version comes from the OPatch version file, the platform from the platform file of the zip
 * (or from the zip name), the database major version from the release part of the zip name,
 * e.g. p6880880_190000_Linux-x86-64.zip is OPatch for DB 19.
 */
public class OPatchZipInfo implements PatchWithVersion, Serializable {

    /**
     * Location of the OPatch version file, inside an OPatch zip or below an Oracle Home.
     */
    public static final Path OPATCH_VERSION_PATH = Paths.get("OPatch", "version.txt");

    /**
     * Location of the file naming the platform of the OPatch release inside an OPatch zip; it holds
     * the platform id as mvalue:&lt;id&gt;:
     */
    public static final Path OPATCH_PLATFORM_PATH = Paths.get("OPatch", "config", "platform.txt");

    private static final int OPATCH_PATCH_ID = 6880880;
    private static final Pattern VERSION_PATTERN = Pattern.compile("OPATCH_VERSION\\s*:\\s*([\\d.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOT_VERSION_PATTERN = Pattern.compile("^\\d+(\\.\\d+)+$");
    private static final Pattern PLATFORM_PATTERN = Pattern.compile("mvalue:(\\d+):");
    private static final Pattern ZIP_RELEASE_PATTERN = Pattern.compile("^p\\d+_(\\d{2})\\d*_.*$");
    private static final String NOT_AVAILABLE = "N/A";

    private final String localPath;
    private final String version;
    private final int platformId;
    private final String dbMajorVersion;

    private OPatchZipInfo(final Path localPath, final String version, final int platformId, final String dbMajorVersion) {
        this.localPath = localPath.toString();
        this.version = version;
        this.platformId = platformId;
        this.dbMajorVersion = dbMajorVersion;
    }

    /**
     * Create an instance from an OPatch zip file.
     *
     * @param oPatchZip the OPatch zip
     * @param versionFile contents of the OPatch version file inside the zip
     * @param platformFile contents of the OPatch platform file inside the zip
     * @return the OPatch details of the zip
     */
    public static OPatchZipInfo newInstanceFromZip(final Path oPatchZip, final String versionFile, final String platformFile) {
        final Matcher platformMatcher = PLATFORM_PATTERN.matcher(platformFile);
        final int platformId = platformMatcher.find() ?
                Integer.parseInt(platformMatcher.group(1)) :
                AruPlatformDetails.getPlatformFromFilename(oPatchZip).map(AruPlatform::getId).orElse(-1);

        final Matcher releaseMatcher = ZIP_RELEASE_PATTERN.matcher(oPatchZip.getFileName().toString());
        final String dbMajorVersion = releaseMatcher.matches() ?
                String.valueOf(Integer.parseInt(releaseMatcher.group(1))) :
                NOT_AVAILABLE;

        return new OPatchZipInfo(oPatchZip, parseVersion(versionFile), platformId, dbMajorVersion);
    }

    /**
     * Create an instance from the OPatch folder of an Oracle Home.
     *
     * @param oracleHome the Oracle Home
     * @return the OPatch details of the home
     * @throws COM103 the OPatch version file cannot be read
     */
    public static OPatchZipInfo newInstanceFromOH(final Path oracleHome) throws COM103 {
        final String versionFile = Utilities.readFile(oracleHome.resolve(OPATCH_VERSION_PATH));
        return new OPatchZipInfo(oracleHome.resolve(OPATCH_VERSION_PATH.getParent()), parseVersion(versionFile), -1, NOT_AVAILABLE);
    }

    private static String parseVersion(final String versionFile) {
        final Matcher matcher = VERSION_PATTERN.matcher(versionFile);
        if (matcher.find()) {
            return matcher.group(1);
        }
        final String trimmed = versionFile.trim();
        return DOT_VERSION_PATTERN.matcher(trimmed).matches() ? trimmed : NOT_AVAILABLE;
    }

    /**
     * @return true when the version, the platform and the database major version are known
     */
    public boolean isValid() {
        return !NOT_AVAILABLE.equals(this.version)
                && this.platformId > 0
                && !NOT_AVAILABLE.equals(this.dbMajorVersion);
    }

    /**
     * @return the database major version this OPatch release is for, e.g. 19
     */
    public String getDbMajorVersion() {
        return this.dbMajorVersion;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public Path getPathToPatch() {
        return Paths.get(this.localPath);
    }

    @Override
    public int getPatchId() {
        return OPATCH_PATCH_ID;
    }

    @Override
    public int getPlatformId() {
        return this.platformId;
    }

    @Override
    public String getDescription() {
        return String.format("OPatch %s for DB %s", this.version, this.dbMajorVersion);
    }

    @Override
    public String toString() {
        return "OPatchZipInfo{" +
                "localPath=" + localPath +
                ", version='" + version + '\'' +
                ", platformId=" + platformId +
                ", dbMajorVersion='" + dbMajorVersion + '\'' +
                '}';
    }
}
