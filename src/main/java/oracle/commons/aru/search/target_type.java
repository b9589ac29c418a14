package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The target type of a patch (element {@code target_type}: attribute {@code id}, text).
 */
public class target_type extends AruElement {
    target_type(Node node) {
        super(node);
    }
}
