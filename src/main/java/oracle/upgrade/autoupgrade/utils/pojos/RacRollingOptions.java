/*
 * Chooses how RAC rolling patching is used; only REQUIRED and FORCE count as actually performing
 * it.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum RacRollingOptions {
    REQUIRED,
    AUTO,
    DISABLED,
    FORCE;

    public boolean isPerformingRacRollingPatching() {
        return this == REQUIRED || this == FORCE;
    }
}
