package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The patch set a patch belongs to (element {@code patchset}).
 */
public class patchset extends AruElement {
    patchset(Node node) {
        super(node);
    }
}
