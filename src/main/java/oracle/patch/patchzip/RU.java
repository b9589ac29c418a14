package oracle.patch.patchzip;

import java.util.List;

/**
 * A Release Update: a patch zip, a gold image or a base image that brings a home to a release.
 */
public interface RU extends PatchWithVersion {

    /**
     * @return the patch numbers that this release update installs in a home
     */
    List<Integer> getIncludedPatches();
}
