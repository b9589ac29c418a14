package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The platform of a patch: {@code <platform id="226" bugdb_id="226">Linux x86-64</platform>}.
 */
public class platform extends AruElement {
    final long id;
    final long bugdbId;

    platform(Node platformNode) {
        super(platformNode);
        this.id = XmlUtils.parseLong(getAttribute("id"), -1);
        this.bugdbId = XmlUtils.parseLong(getAttribute("bugdb_id"), -1);
    }

    /**
     * @return the platform id of the download server
     */
    public long getId() {
        return id;
    }

    public long getBugdbId() {
        return bugdbId;
    }

    public String getName() {
        return text;
    }
}
