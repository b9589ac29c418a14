package oracle.upgrade.commons.reports;

import java.util.List;

import oracle.commons.utils.errors.COM116;
import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the nodes read back from an upgrade XML report: gives the attributes and the child
 * elements of the element the node stands for.
 */
abstract class xml_node_t {

    protected final Element element;

    /**
     * @param node the element of the report
     * @param tag  the name the element must carry
     * @throws COM116 if the node is not an element of that name
     */
    protected xml_node_t(Node node, String tag) throws COM116 {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE || !tag.equals(localName(node))) {
            throw new COM116(tag + ": " + (node == null ? "null" : node.getNodeName()));
        }
        this.element = (Element) node;
    }

    /**
     * @param name attribute name
     * @return the value of the attribute, empty when it is not set
     */
    protected String attr(String name) {
        return element.getAttribute(name);
    }

    /**
     * @param name attribute name
     * @return the numeric value of the attribute, 0 when it is not set
     * @throws COM116 if the value is not a number
     */
    protected long longAttr(String name) throws COM116 {
        String value = attr(name).trim();
        if (value.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new COM116(e);
        }
    }

    /**
     * @param name attribute name
     * @return true when the attribute reads TRUE in any case
     */
    protected boolean boolAttr(String name) {
        return "TRUE".equalsIgnoreCase(attr(name).trim());
    }

    /**
     * @param name element name
     * @return the child elements of that name, in document order
     */
    protected List<Node> children(String name) {
        return XmlUtilities.getChildNodesWithName(element, name);
    }

    /**
     * @param name element name
     * @return the first child element of that name, null when there is none
     */
    protected Node child(String name) {
        List<Node> nodes = children(name);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
