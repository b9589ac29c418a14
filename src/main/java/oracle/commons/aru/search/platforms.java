/*
 * Collects the direct platform children of a platforms element, in document order, as platform
 * objects. getPlatforms returns that list itself, not a copy.
 */
package oracle.commons.aru.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The platforms a patch is given for: {@code <platforms><platform .../>...</platforms>}.
 */
public class platforms extends AruElement {
    final List<platform> platforms = new ArrayList<>();

    platforms(Node platformsNode) {
        super(platformsNode);
        XmlUtils.getChildElementsByTagName(platformsNode, "platform").forEach(node -> platforms.add(new platform(node)));
    }

    public List<platform> getPlatforms() {
        return platforms;
    }
}
