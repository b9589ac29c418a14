package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * A tag of a patch (element {@code patch_tag}).
 */
public class patch_tag extends AruElement {
    patch_tag(Node node) {
        super(node);
    }
}
