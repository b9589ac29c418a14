/*
 * Lists the two levels, FULL and CRITICAL, of the hcheck option.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Enum for the hcheck option.
 */
public enum HcheckOption {
    FULL, CRITICAL
}
