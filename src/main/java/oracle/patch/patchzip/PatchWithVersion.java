package oracle.patch.patchzip;

/**
 * A {@link Patchable} that carries a version, so that patches of one kind can be ordered.
 */
public interface PatchWithVersion extends Patchable {

    /**
     * @return the dot version of the patch, e.g. 19.22.0.0.240116
     */
    String getVersion();
}
