package oracle.patch.apply;

/**
 * Sorts GoldenGate patches to download
 */
class SortOGG extends DescriptionSort {

    SortOGG() {
        super(ApplyOGG.OGG_RU_ABSTRACT_PATTERN, m -> m.group(1));
    }

}
