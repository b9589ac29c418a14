package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The sub-patches of a patch (element {@code sub_patches}, one child element each).
 */
public class sub_patches extends AruElement {
    sub_patches(Node node) {
        super(node);
    }
}
