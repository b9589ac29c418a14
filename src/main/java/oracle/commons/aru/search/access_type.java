package oracle.commons.aru.search;

/**
 * Access type of a patch (attribute {@code id} of its {@code access} element).
 */
public enum access_type {
    /** open access: any signed-in user downloads the patch */
    m,
    /** password protected: the patch is given by support only */
    p
}
