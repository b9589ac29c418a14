/*
 * Each constant carries a fixed rank from 1 (PDB) to 4 (ERROR), returned by getValue.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum RootLastOrder {

    PDB(1),
    APPROOTCLONE(2),
    ROOT(3),
    ERROR(4);

    private final int value;

    RootLastOrder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
