/*
 * Reads the access element of a patch. Its id attribute is matched to an access_type constant
 * without regard to case, so "M" gives m too.
 */
package oracle.commons.aru.search;

import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * Who may download a patch: {@code <access id="m">Open access</access>}.
 */
public class access extends AruElement {
    final access_type id;

    access(Node accessNode) {
        super(accessNode);
        String type = XmlUtils.getAttribute(accessNode, "id");
        // An id with no matching constant, or a missing id attribute, leaves id null instead of
        // failing.
        this.id = Arrays.stream(access_type.values())
                .filter(value -> value.name().equalsIgnoreCase(type))
                .findFirst()
                .orElse(null);
    }

    public access_type getId() {
        return id;
    }

    @Override
    public String toString() {
        return "access{" +
                "id=" + id +
                ", text='" + text + '\'' +
                '}';
    }
}
