/*
 * Lists the three monitor kinds a start request can name.
 */
package oracle.commons.config;

/**
 * Type of monitor instance to start.
 *
 */
public enum MonitorType {
    DEPLOY,
    RESTORE,
    NONE
}
