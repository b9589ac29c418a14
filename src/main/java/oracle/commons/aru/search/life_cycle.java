package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The life cycle of a patch (element {@code life_cycle}).
 */
public class life_cycle extends AruElement {
    life_cycle(Node node) {
        super(node);
    }
}
