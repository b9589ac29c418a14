/*
 * Four severity levels, with ordinals 0 to 3 in declaration order.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum Severity {
    INFO, WARNING, ERROR, RECOMMEND
}
