package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The entitlements a download of the patch requires (element {@code entitlements}, one child element each).
 */
public class entitlements extends AruElement {
    entitlements(Node node) {
        super(node);
    }
}
