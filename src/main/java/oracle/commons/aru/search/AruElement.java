package oracle.commons.aru.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of a search answer of the download server: its attributes, its own text and its child elements.
 * The element classes of this package read their values from it.
 */
public abstract class AruElement {
    final String tagName;
    final Map<String, String> attributes;
    final String text;
    final List<AruElement> children;

    AruElement(Node node) {
        this.tagName = node.getNodeName();
        this.attributes = Collections.unmodifiableMap(XmlUtils.getAttributes(node));
        this.text = ownText(node);
        List<AruElement> elements = new ArrayList<>();
        XmlUtils.getChildElements(node).forEach(child -> elements.add(new Entry(child)));
        this.children = Collections.unmodifiableList(elements);
    }

    private static String ownText(Node node) {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(child.getNodeValue());
            }
        }
        return sb.toString().trim();
    }

    /**
     * @param name name of the attribute
     * @return the value of the attribute, null if the element has none of that name
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @return the text of the element itself (without the text of its child elements)
     */
    public String getText() {
        return text;
    }

    /**
     * @return the child elements
     */
    public List<AruElement> getChildren() {
        return children;
    }

    /**
     * @param name name of the child elements
     * @return the child elements of that name
     */
    public List<AruElement> getChildren(String name) {
        List<AruElement> named = new ArrayList<>();
        children.stream().filter(child -> child.tagName.equals(name)).forEach(named::add);
        return named;
    }

    /**
     * @param name name of the child element
     * @return the text of the first child element of that name, null if there is none
     */
    public String getChildText(String name) {
        return children.stream().filter(child -> child.tagName.equals(name))
                .map(AruElement::getText).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return tagName + "{" +
                "attributes=" + attributes +
                (text.isEmpty() ? "" : ", text='" + text + '\'') +
                (children.isEmpty() ? "" : ", children=" + children) +
                '}';
    }

    /**
     * An element read with no further meaning.
     */
    static final class Entry extends AruElement {
        Entry(Node node) {
            super(node);
        }
    }
}
