package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The bundle a patch belongs to (element {@code psu_bundle}); release updates have one, gold images have none.
 */
public class psu_bundle extends AruElement {
    psu_bundle(Node node) {
        super(node);
    }
}
