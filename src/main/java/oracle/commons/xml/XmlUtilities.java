package oracle.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.aru.search.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reading of the XML files the utilities load: patch inventories, bundle descriptors and reports.
 */
public final class XmlUtilities {

    private XmlUtilities() {
    }

    /**
     * Parse an XML document, loading no external entity and no document type.
     *
     * @param xmlContent the XML
     * @return the document
     * @throws ParserConfigurationException when the parser cannot be set up
     * @throws SAXException                 when the XML is not well formed
     * @throws IOException                  when the XML cannot be read
     */
    public static Document loadXml(final InputStream xmlContent)
            throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(false);
        final Document document = factory.newDocumentBuilder().parse(xmlContent);
        document.getDocumentElement().normalize();
        return document;
    }

    private static Optional<Node> getFirstElement(final Document document, final String tagName) {
        final NodeList nodes = document.getElementsByTagName(tagName);
        return nodes == null || nodes.getLength() == 0 ? Optional.empty() : Optional.ofNullable(nodes.item(0));
    }

    /**
     * @param document a document
     * @param tagName  name of an element
     * @return the text of the first element of that name in the document
     */
    public static Optional<String> getNodeValue(final Document document, final String tagName) {
        return getFirstElement(document, tagName).map(Node::getTextContent);
    }

    /**
     * @param document      a document
     * @param tagName       name of an element
     * @param attributeName name of an attribute
     * @return the value of the attribute of the first element of that name in the document
     */
    public static Optional<String> getAttribute(final Document document, final String tagName,
                                                final String attributeName) {
        return getFirstElement(document, tagName).map(node -> XmlUtils.getAttribute(node, attributeName));
    }

    /**
     * @param node          an element
     * @param attributeName name of an attribute
     * @return the value of the attribute, empty text when the element does not carry it
     */
    public static String getAttributeOrElse(final Node node, final String attributeName) {
        return Optional.ofNullable(XmlUtils.getAttribute(node, attributeName)).orElse("");
    }

    /**
     * @param document a document
     * @param tagName  name of an element
     * @param nodeType type of the children kept, e.g. {@link Node#ELEMENT_NODE}
     * @return the children of that type of the first element of that name in the document
     */
    public static Optional<List<Node>> getChildrenElements(final Document document, final String tagName,
                                                           final short nodeType) {
        return getFirstElement(document, tagName).map(parent -> {
            final List<Node> children = new ArrayList<>();
            final NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == nodeType) {
                    children.add(nodes.item(i));
                }
            }
            return children;
        });
    }

    /**
     * @param parent  a node
     * @param tagName name of the elements
     * @return the child elements of the node that carry the name, in document order
     */
    public static List<Node> getChildNodesWithName(final Node parent, final String tagName) {
        return XmlUtils.getChildElementsByTagName(parent, tagName);
    }
}
