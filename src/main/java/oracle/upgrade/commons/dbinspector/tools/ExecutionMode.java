/*
 * Names two modes, EXCLUSIVE and SHARED, with no behaviour attached.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum ExecutionMode {

    EXCLUSIVE, SHARED
}
