/*
 * Describes one downloadable gold image for the download framework: the constructor stores its
 * file name, a human-readable size text, a URL and a digest map, and the interface methods expose
 * them. getSize turns the size text into a byte count when asked, and download sends a single HTTP
 * request that writes the response to the given path. Because the size is reported as estimated
 * and version-based skipping is always off, the framework treats the size as approximate and never
 * skips the download.
 */
package oracle.patch.updater;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.aru.HttpRequestDetails;
import oracle.commons.aru.search.DownloadableFile;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class UpdaterGoldImage implements DownloadableFile {
    private final Path name;
    private final String size;
    private final String downloadUrl;
    private final Map<String, String> digestMap;
    private final UpgLogger logger;
    private final Language lang;
    /**
     * Accepts a number with an optional fraction followed by an optional unit; flag 2 is
     * Pattern.CASE_INSENSITIVE, so "2 gb" also matches, which is why the unit is upper-cased
     * later.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*(GB|MB|KB|B)?$", 2);


    public UpdaterGoldImage(final Path name, final String size, final String downloadUrl, final Map<String, String> digestMap, final UpgLogger logger) {
        this.lang = Language.getInstance();
        // Only the last path component is kept, so getName returns a bare file name such as a.zip
        // even when a full path was passed in.
        this.name = name.getFileName();
        this.size = size;
        this.downloadUrl = downloadUrl;
        this.digestMap = digestMap;
        this.logger = logger;
    }


    @Override
    public String getName() {
        return this.name.toString();
    }

    @Override
    public long getSize() {
        this.logger.info(this.lang.entxt("LOG_ONE_VALUE", this.size));
        // Example: "1.5 GB" gives 1.5 and GB, so the result is (long)(1.5 * Constants.c_gb); text
        // that does not match, such as "about 2GB", yields -1.
        final Matcher sizeMatcher = UpdaterGoldImage.SIZE_PATTERN.matcher(this.size.trim());
        if (!sizeMatcher.matches()) {
            return -1L;
        }
        final double sizeValue = Double.parseDouble(sizeMatcher.group(1));
        // The unit group is optional; a missing unit means bytes
        final String unitGroup = sizeMatcher.group(2);
        final String unit = unitGroup == null ? "" : unitGroup.toUpperCase();
        long multiplier = 0L;
        switch (unit) {
            case "": {
                multiplier = 1L;
                break;
            }
            case "B": {
                multiplier = 1L;
                break;
            }
            case "KB": {
                multiplier = Constants.c_kb;
                break;
            }
            case "MB": {
                multiplier = Constants.c_mb;
                break;
            }
            case "GB": {
                multiplier = Constants.c_gb;
                break;
            }
            default: {
                this.logger.warn(this.lang.entxt("LOG_ONE_VALUE", -1));
                return -1L;
            }
        }
        // The cast truncates any fractional byte count toward zero.
        final long sizeInBytes = (long) (sizeValue * multiplier);
        this.logger.info(this.lang.entxt("LOG_ONE_VALUE", sizeInBytes));
        return sizeInBytes;
    }

    @Override
    public boolean usesEstimatedSize() {
        return true;
    }

    @Override
    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    @Override
    public Map<String, String> getDigestMap() {
        return this.digestMap;
    }

    @Override
    public void download(final Path dest) throws HTTP100, InterruptedException {
        this.logger.info(this.lang.entxt("START"));
        final HttpRequestDetails details = new HttpRequestDetails(this.downloadUrl);
        details.setDestination(dest);
        try {
            Utilities.getHttpClient(this.logger).request(details);
        } finally {
            this.logger.info(this.lang.entxt("STOP"));
        }
    }

    @Override
    public boolean skipDownloadBasedOnVersion(final Path fileDest) {
        return false;
    }

    @Override
    public String getSuccessMessageKey(final boolean wasReplaced) {
        return "DL_VALIDATED";
    }

    @Override
    public String toString() {
        return "UpdaterDownloadableFile{name=" + this.name + ", size='" + this.size + '\'' + ", downloadUrl='" + this.downloadUrl + '\'' + ", digestMap=" + this.digestMap + ", logger=" + this.logger + '}';
    }

}
