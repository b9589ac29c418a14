package oracle.commons.aru.search;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reading of the XML documents the download server answers (searches and metadata).
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * @return a parser that loads no external entity or document type
     * @throws ParserConfigurationException if the parser can't be set up
     */
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder();
    }

    /**
     * @param xml XML text
     * @return the parsed document
     */
    public static Document parse(String xml) throws ParserConfigurationException, IOException, SAXException {
        return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * @param xmlFile XML file
     * @return the parsed document
     */
    public static Document parse(Path xmlFile) throws ParserConfigurationException, IOException, SAXException {
        try (InputStream input = Files.newInputStream(xmlFile)) {
            return newDocumentBuilder().parse(input);
        }
    }

    /**
     * @param parent node whose children are read
     * @param tagName name of the elements
     * @return the child elements of the given name, in document order
     */
    public static List<Node> getChildElementsByTagName(Node parent, String tagName) {
        if (parent == null) {
            return Collections.emptyList();
        }
        List<Node> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName())) {
                elements.add(child);
            }
        }
        return elements;
    }

    /**
     * @param parent node whose children are read
     * @return all the child elements, in document order
     */
    public static List<Node> getChildElements(Node parent) {
        if (parent == null) {
            return Collections.emptyList();
        }
        List<Node> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add(children.item(i));
            }
        }
        return elements;
    }

    /**
     * @param parent node whose children are read
     * @param tagName name of the element
     * @return the first child element of the given name, null if there is none
     */
    public static Node getFirstChildElementsByTagName(Node parent, String tagName) {
        List<Node> elements = getChildElementsByTagName(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * Reads an element that may be missing.
     *
     * @param parent node whose children are read
     * @param tagName name of the element
     * @param constructor reads the element
     * @return what the constructor made of the first element of that name, null if there is none
     */
    public static <T> T getOptionalField(Node parent, String tagName, Function<Node, T> constructor) {
        Node node = getFirstChildElementsByTagName(parent, tagName);
        return node == null ? null : constructor.apply(node);
    }

    /**
     * Adds to a list the items of the containers of a node: {@code <containerTag><itemTag/>...</containerTag>}.
     *
     * @param list receives the items
     * @param parent node whose containers are read
     * @param containerTag name of the container elements
     * @param itemTag name of the item elements inside the containers
     * @param constructor reads one item
     */
    public static <T> void fillList(List<T> list, Node parent, String containerTag, String itemTag,
                                    Function<Node, T> constructor) {
        for (Node container : getChildElementsByTagName(parent, containerTag)) {
            for (Node item : getChildElementsByTagName(container, itemTag)) {
                list.add(constructor.apply(item));
            }
        }
    }

    /**
     * @param node element
     * @param attributeName name of the attribute
     * @return the value of the attribute, null if the element has no such attribute
     */
    public static String getAttribute(Node node, String attributeName) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? null : attribute.getTextContent();
    }

    /**
     * @param node element
     * @return all the attributes of the element, in document order
     */
    public static Map<String, String> getAttributes(Node node) {
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap map = node == null ? null : node.getAttributes();
        if (map != null) {
            for (int i = 0; i < map.getLength(); i++) {
                attributes.put(map.item(i).getNodeName(), map.item(i).getTextContent());
            }
        }
        return attributes;
    }

    /**
     * @param parent node whose children are read
     * @param tagName name of the element
     * @return the trimmed text of the first child element of that name, null if there is none
     */
    public static String getChildText(Node parent, String tagName) {
        Node node = getFirstChildElementsByTagName(parent, tagName);
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * @param text a number, or null
     * @param defaultValue value for a missing or malformed number
     * @return the number the text holds
     */
    public static long parseLong(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
