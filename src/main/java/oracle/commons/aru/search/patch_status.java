package oracle.commons.aru.search;

/**
 * Status of a patch (element {@code status}).
 */
public enum patch_status {
    AVAILABLE,
    SUPERSEDED,
    WITHDRAWN
}
