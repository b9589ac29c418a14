/*
 * Wraps one ARU search result patch as a DownloadablePatch, keeping its description and a
 * read-only view of its file list from construction, while password, platform and RU version
 * queries go to the wrapped patch each time.
 */
package oracle.patch.apply;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.aru.search.DownloadableFile;
import oracle.commons.aru.search.DownloadablePatch;
import oracle.commons.aru.search.PatchFile;
import oracle.commons.aru.search.patch;
import oracle.patch.config.platform.AruPlatformDetails;

public class AruPatchDownload implements DownloadablePatch {
    public final patch           patch;
    public final String               description;
    public final List<PatchFile>      files;

    public AruPatchDownload(final patch patch) {
        this.patch = patch;
        this.description = patch.getDescription();
        // An unmodifiable view, not a copy: callers cannot change files through it, but changes to
        // the patch's own list still show.
        this.files = Collections.unmodifiableList(patch.getFiles());
    }

    public patch getPatch() {
        return this.patch;
    }

    @Override
    public String toString() {
        return "AruPatchDownload{" + "description='" + description + '\'' + ", files=" + files + '}';
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode use only the description, so two downloads with the same
        // description but different files count as one, for example in a set.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final AruPatchDownload that = (AruPatchDownload) o;
        return Objects.equals(description, that.description);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<? extends DownloadableFile> getFilesToDownload() {
        return files;
    }

    @Override
    public boolean isPasswordProtected() {
        // Inverts the patch's not-password-protected flag.
        return !patch.isNotPasswordProtected();
    }

    @Override
    public int hashCode() {
        return Objects.hash(description);
    }

    @Override
    public Optional<String> getPlatformName() {
        // The wrapped patch's numeric platform id is turned into a name through
        // AruPlatformDetails.
        return AruPlatformDetails.getPlatformName(this.patch.getPlatform().getId());
    }

    @Override
    public Optional<String> getRuVersion() {
        return this.patch.getRuVersion();
    }
}
