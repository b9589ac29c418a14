/*
 * Lists the two levels, FULL and IGNORE_READ_ONLY, of the manage network files option.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Enum for the manage network files option: FULL processes every network file,
 * IGNORE_READ_ONLY skips the ones that can not be written.
 */
public enum NetworkFileOption {
    FULL, IGNORE_READ_ONLY
}
