package oracle.commons.aru.search;

/**
 * Access type of a patch (attribute {@code id} of its {@code access} element); the other ids the server gives
 * (patches that are not openly downloadable) read as no access type.
 */
public enum access_type {
    /** open access: any signed-in user downloads the patch */
    m
}
