/*
 * Sorts by the SDO pattern, keying on group 2, a dot, group 1.
 */
package oracle.patch.apply;

class SortSDO extends DescriptionSort {

    SortSDO() {
        super(ApplySDO.SDO_BP_ABSTRACT_PATTERN,
                m -> String.format("%s.%s", m.group(2), m.group(1)));
    }
}
