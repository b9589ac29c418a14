/*
 * Reads one bug element of a search answer into its number and abstract. Each comes from the
 * trimmed text of the first child element of that name.
 */
package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * A bug: {@code <bug><number>..</number><abstract>..</abstract></bug>}. The bug of a patch gives its
 * number and its description.
 */
public class bug extends AruElement {
    final long number;
    final String textAbstract;

    bug(Node bugNode) {
        super(bugNode);
        // A missing or non-numeric number reads as -1; for example, "12a" gives -1.
        this.number = XmlUtils.parseLong(XmlUtils.getChildText(bugNode, "number"), -1);
        String description = XmlUtils.getChildText(bugNode, "abstract");
        // A missing abstract reads as an empty string, so getAbstract never returns null.
        this.textAbstract = description == null ? "" : description;
    }

    public long getNumber() {
        return number;
    }

    public String getAbstract() {
        return textAbstract;
    }

    @Override
    public String toString() {
        return "bug{" +
                "number=" + number +
                ", abstract='" + textAbstract + '\'' +
                '}';
    }
}
