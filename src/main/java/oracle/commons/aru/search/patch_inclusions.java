package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The patches a patch includes (element {@code patch_inclusions}, one child element each).
 */
public class patch_inclusions extends AruElement {
    patch_inclusions(Node node) {
        super(node);
    }
}
