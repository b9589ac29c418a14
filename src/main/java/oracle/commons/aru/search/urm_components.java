package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The components of a patch (element {@code urm_components}, one child element each).
 */
public class urm_components extends AruElement {
    urm_components(Node node) {
        super(node);
    }
}
