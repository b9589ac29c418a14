package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The patches that replace a patch (element {@code patch_replacements}, one child element each).
 */
public class patch_replacements extends AruElement {
    patch_replacements(Node node) {
        super(node);
    }
}
