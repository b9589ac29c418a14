package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * What a patch is compatible with (element {@code compatible_with}, one child element each).
 */
public class compatible_with extends AruElement {
    compatible_with(Node node) {
        super(node);
    }
}
