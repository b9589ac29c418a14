package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * A part number of a patch (element {@code qpart}).
 */
public class qpart extends AruElement {
    qpart(Node node) {
        super(node);
    }
}
