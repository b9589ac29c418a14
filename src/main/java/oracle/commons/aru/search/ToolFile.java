/*
 * Holds the metadata of one downloadable tool file, supplied fully by the constructor, together
 * with the headers its download needs. download sends a plain HTTP request carrying only those
 * headers, through the default client rather than the ARU service. skipDownloadBasedOnVersion
 * compares the installed and online versions, and getSuccessMessageKey chooses the report key
 * depending on whether an existing file was replaced.
 */
package oracle.commons.aru.search;

import java.nio.file.Path;
import java.util.Map;

import oracle.commons.aru.HttpRequestDetails;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.HTTP100;

public class ToolFile implements DownloadableFile {
    private final String name;
    private final String description;
    private final long size;
    private final String downloadUrl;
    private final Map<String, String> digestMap;
    private final Map<String, String> headerMap;
    private final String onlineVersion;
    private final String currentVersion;

    /**
     * Both maps are stored as passed, not copied, so later changes by the caller show through the
     * getters and in download.
     */
    public ToolFile(String name,
                    String description,
                    long size,
                    String downloadUrl,
                    String currentVersion,
                    String onlineVersion,
                    Map<String, String> digestMap,
                    Map<String, String> headerMap) {

        this.name = name;
        this.description = description;
        this.size = size;
        this.downloadUrl = downloadUrl;
        this.digestMap = digestMap;
        this.headerMap = headerMap;
        this.onlineVersion = onlineVersion;
        this.currentVersion = currentVersion;
    }

    public String getOnlineVersion() {
        return onlineVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public boolean usesEstimatedSize() {
        return false;
    }

    @Override
    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    @Override
    public Map<String, String> getDigestMap() {
        return this.digestMap;
    }

    public Map<String, String> getHeaderMap() {
        return this.headerMap;
    }

    @Override
    public void download(Path dest) throws HTTP100, InterruptedException {
        // Unlike PatchFile, no bearer token is added here; any authorization must come from
        // headerMap.
        HttpRequestDetails details = new HttpRequestDetails(this.getDownloadUrl());
        details.setDestination(dest);
        // Every header entry is put on the request before it is sent; an empty map sends none.
        this.getHeaderMap().forEach(details::addHeader);

        // The response body is written to dest through setDestination.
        Utilities.getHttpClient().request(details);
    }

    @Override
    public boolean skipDownloadBasedOnVersion(Path fileDest) {
        // If either version is the empty string there is nothing to compare, so the file is always
        // downloaded. Both versions must be non-null, since isEmpty is called on them.
        if(this.getOnlineVersion().isEmpty() || this.getCurrentVersion().isEmpty()){
            return false;
        }

        // The download is skipped when cmpVersions of the current version against the online one
        // returns zero or more.
        return Utilities.cmpVersions(this.getCurrentVersion(), this.getOnlineVersion(), 1) >= 0;
    }

    @Override
    public String getSuccessMessageKey(boolean replaced) {
        // A replaced file gets its own report key; a fresh download reuses the common validated
        // key.
        if (replaced) {
            return "DF_FILE_REPORT_REPLACED";
        } else {
            return "DL_VALIDATED";
        }
    }

    @Override
    public String toString() {
        return "ToolFile{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", size=" + size +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", digestMap=" + digestMap +
                ", headerMap=" + headerMap +
                ", onlineVersion='" + onlineVersion + '\'' +
                ", currentVersion='" + currentVersion + '\'' +
                '}';
    }
}
