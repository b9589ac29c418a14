package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * How often a patch was downloaded (element {@code downloads_count}).
 */
public class downloads_count extends AruElement {
    downloads_count(Node node) {
        super(node);
    }
}
