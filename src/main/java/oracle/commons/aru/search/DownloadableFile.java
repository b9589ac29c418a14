package oracle.commons.aru.search;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.commons.utils.errors.HTTP100;

/**
 * An interface for a downloadable file
 */
public interface DownloadableFile {
    /**
     * File name
     *
     * @return file's name
     */
    String getName();

    /**
     * File size
     *
     * @return file size
     */
    long getSize();

    /**
     * If the file size is estimated or not
     *
     * @return true if size is estimated, false otherwise
     */
    boolean usesEstimatedSize();

    /**
     * Url to download the file
     *
     * @return url to download the file
     */
    String getDownloadUrl();

    /**
     * Acces to the file digests
     *
     * @return map of digests
     */
    Map<String, String> getDigestMap();

    /**
     * Downloads a file
     *
     * @param dest file path destination
     * @throws HTTP100 http error
     * @throws InterruptedException thread exception
     */
    void download(Path dest) throws HTTP100, InterruptedException;

    /**
     * Whether the download can be skipped based on version
     *
     * @param fileDest file's path
     * @return true if the file should be skipped, false otherwise
     * @throws IOException IO exception
     */
    boolean skipDownloadBasedOnVersion(Path fileDest) throws IOException;

    /**
     * return success message key based on if the file was replaced or not
     *
     * @param replaced true if some file was replaced by the new one, false otherwise
     * @return message key
     */
    String getSuccessMessageKey(boolean replaced);
}
