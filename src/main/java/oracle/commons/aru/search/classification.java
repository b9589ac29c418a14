package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The classification of a patch (element {@code classification}: attribute {@code id}, text).
 */
public class classification extends AruElement {
    classification(Node node) {
        super(node);
    }
}
