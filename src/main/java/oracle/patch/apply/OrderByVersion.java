package oracle.patch.apply;

import java.util.Comparator;

import oracle.commons.helpers.Utilities;
import oracle.patch.patchzip.PatchWithVersion;

/**
 * Orders patches by their version, lowest first.
 *
 * @param <T> the kind of patch
 */
class OrderByVersion<T extends PatchWithVersion> implements Comparator<T> {

    @Override
    public int compare(T patch1, T patch2) {
        return Utilities.cmpVersions(patch1.getVersion(), patch2.getVersion());
    }
}
