package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The product group of a patch (element {@code product_group}: attribute {@code id}, text).
 */
public class product_group extends AruElement {
    product_group(Node node) {
        super(node);
    }
}
