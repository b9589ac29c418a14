/*
 * Read-only view of a downloadable patch: description, optional platform and RU version, files and
 * password flag.
 */
package oracle.commons.aru.search;

import java.util.List;
import java.util.Optional;

/**
 * An interface for a downloadable patch
 */
public interface DownloadablePatch {
    String getDescription();
    Optional<String> getPlatformName();
    Optional<String> getRuVersion();
    List<? extends DownloadableFile> getFilesToDownload();
    boolean isPasswordProtected();
}
