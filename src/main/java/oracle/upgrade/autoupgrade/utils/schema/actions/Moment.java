/*
 * The four points at which a per-config user action can run.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

enum Moment
{
    BEFORE,
    AFTER,
    REVERT_BEFORE,
    REVERT_AFTER
}
