/*
 * Two possible responses to a failure: abort the run or rerun it.
 */
package oracle.commons.utils.errors;

public enum Action {
    ABORT,
    RERUN
}
