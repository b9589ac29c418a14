package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The support level of a patch (element {@code support_level}: attribute {@code id}, text).
 */
public class support_level extends AruElement {
    support_level(Node node) {
        super(node);
    }
}
