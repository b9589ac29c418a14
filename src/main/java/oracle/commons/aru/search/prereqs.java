package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The prerequisite patches of a patch (element {@code prereqs}, one child element each).
 */
public class prereqs extends AruElement {
    prereqs(Node node) {
        super(node);
    }
}
