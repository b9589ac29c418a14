package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The address of the patch page (element {@code url} of a patch).
 */
public class url extends AruElement {
    url(Node node) {
        super(node);
    }
}
