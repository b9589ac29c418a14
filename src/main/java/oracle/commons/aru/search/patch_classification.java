package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The patch classification (element {@code patch_classification}: attribute {@code id}, text).
 */
public class patch_classification extends AruElement {
    patch_classification(Node node) {
        super(node);
    }
}
