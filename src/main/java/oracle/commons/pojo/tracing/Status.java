/*
 * Four tracing status values: stopped, error, finished or running.
 */
package oracle.commons.pojo.tracing;

public enum Status {
    STOPPED,
    ERROR,
    FINISHED,
    RUNNING
}
