/*
 * Six run scopes; their declaration order fixes the ordinal values.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum RunScope {
    PREUPGRADE,
    AUTOUPGRADE,
    DATAPATCH,
    PREUP_AUTOUP,
    AUTOPATCH,
    ALL
}
