/*
 * Patch kinds; SearchBuilder sends names lowercased, patch parses them uppercased.
 */
package oracle.commons.aru.search;

public enum patch_type {
    ALL,
    PATCH,
    PATCHSET
}
