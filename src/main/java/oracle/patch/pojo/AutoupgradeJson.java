package oracle.patch.pojo;

/**
 * Description of the latest release of the upgrade utility's jar, as published by the download
 * server in the autoupgrade.json file: what to download, from where, and how to verify it.
 *
 * The fields are named as the keys of the JSON document.
 */
public class AutoupgradeJson {

    /**
     * Name of the file to download
     */
    private String name;

    /**
     * Version of the release
     */
    private String version;

    /**
     * Release date and time, in ISO-8601 format with offset (e.g. 2024-10-14T00:00:00Z)
     */
    private String releaseDateTime;

    /**
     * SHA-256 digest of the file, in hexadecimal
     */
    private String checksum;

    /**
     * Size of the file in bytes
     */
    private long expectedSize;

    /**
     * Where to download the file from
     */
    private String downloadUrl;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseDateTime() {
        return releaseDateTime;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        return "AutoupgradeJson{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", releaseDateTime='" + releaseDateTime + '\'' +
                ", checksum='" + checksum + '\'' +
                ", expectedSize=" + expectedSize +
                ", downloadUrl='" + downloadUrl + '\'' +
                '}';
    }
}
