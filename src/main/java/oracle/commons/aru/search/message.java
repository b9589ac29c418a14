package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * A message the server gives about a patch (element {@code message}).
 */
public class message extends AruElement {
    message(Node node) {
        super(node);
    }
}
