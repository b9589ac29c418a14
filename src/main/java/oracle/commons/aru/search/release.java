package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The release of a patch: {@code <release id="..." name="19.0.0.0.0">Oracle Database 19.0.0.0.0</release>}.
 */
public class release extends AruElement {
    release(Node releaseNode) {
        super(releaseNode);
    }

    /**
     * @return the release id of the download server
     */
    public String getId() {
        return getAttribute("id");
    }

    /**
     * @return the release number, e.g. 19.0.0.0.0
     */
    public String getName() {
        return getAttribute("name");
    }
}
