package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * A release of a patch (element {@code urm_release}).
 */
public class urm_release extends AruElement {
    urm_release(Node node) {
        super(node);
    }
}
