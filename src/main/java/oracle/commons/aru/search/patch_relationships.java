package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The relations of a patch with other patches (element {@code patch_relationships}, one child element each).
 */
public class patch_relationships extends AruElement {
    patch_relationships(Node node) {
        super(node);
    }
}
