/*
 * Collects the direct bug children of a fixes_bugs element, in document order, as bug objects.
 * getBugs hands out that list itself, not a copy.
 */
package oracle.commons.aru.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The bugs a patch fixes: {@code <fixes_bugs><bug>...</bug>...</fixes_bugs>}.
 */
public class fixes_bugs extends AruElement {
    final List<bug> bugs = new ArrayList<>();

    fixes_bugs(Node fixesBugsNode) {
        super(fixesBugsNode);
        // Other child elements are not read here; they stay only in the generic children that
        // AruElement keeps.
        XmlUtils.getChildElementsByTagName(fixesBugsNode, "bug").forEach(node -> bugs.add(new bug(node)));
    }

    public List<bug> getBugs() {
        return bugs;
    }

    @Override
    public String toString() {
        return "fixes_bugs{" +
                "bugs=" + bugs +
                '}';
    }
}
