/*
 * Five upgrade levels, each carrying a fixed number from 0 to 4 in declaration order, read through
 * getVal.
 */
package oracle.commons.pojo;

public enum UpgradeLevel {
    ZERO_ROOT(0),
    ONE_PDBS_AND_APPROOT(1),
    TWO_APPROOT_CLONES(2),
    THREE_COMPILE_APPROOT_CLONES(3),
    FOUR_APP_PDBS(4);

    private final int val;

    UpgradeLevel(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
