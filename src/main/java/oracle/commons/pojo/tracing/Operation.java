/*
 * Three states for a traced operation: executing, preparing or stopped.
 */
package oracle.commons.pojo.tracing;

public enum Operation {
    EXECUTING,
    PREPARING,
    STOPPED
}
