/*
 * Wraps one UpdaterGoldImage as a downloadable patch so the download framework can handle it like
 * any other patch, with a description, a release version and a single file to fetch.
 */
package oracle.patch.updater;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.aru.search.DownloadableFile;
import oracle.commons.aru.search.DownloadablePatch;
import oracle.patch.config.platform.AruPlatformDetails;

public class UpdaterGoldImagePatch implements DownloadablePatch {
    private final String description;
    private final String ruVersion;
    private final UpdaterGoldImage goldImage;

    public UpdaterGoldImagePatch(final String description, final String ruVersion, final UpdaterGoldImage goldImage) {
        this.description = description;
        this.ruVersion = ruVersion;
        this.goldImage = goldImage;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Optional<String> getPlatformName() {
        // The platform is fixed to Linux x64 whatever the image is.
        return Optional.of(AruPlatformDetails.LINUX_X64.getAruPlatform().getName());
    }

    @Override
    public Optional<String> getRuVersion() {
        // Optional.of throws NullPointerException if the constructor was given a null version.
        return Optional.of(this.ruVersion);
    }

    @Override
    public List<? extends DownloadableFile> getFilesToDownload() {
        // The list is immutable and always holds exactly this one image.
        return Collections.singletonList(this.goldImage);
    }

    @Override
    public boolean isPasswordProtected() {
        return false;
    }

    @Override
    public String toString() {
        return "UpdaterGoldImagePatch{description='" + this.description + '\'' + ", goldImage=" + this.goldImage + '}';
    }
}
