package oracle.patch.patchzip;

import java.nio.file.Path;

/**
 * A patch file found in the patch folder that can be installed by the patch utility: a patch zip
 * with one inventory, a merge patch, an OPatch zip, a gold image or a base image.
 */
public interface Patchable {

    /**
     * @return the location of the patch file
     */
    Path getPathToPatch();

    /**
     * @return the patch number
     */
    int getPatchId();

    /**
     * @return the platform id of the patch, 0 for a generic patch, -1 when unknown
     */
    int getPlatformId();

    /**
     * @return the description of the patch
     */
    String getDescription();
}
