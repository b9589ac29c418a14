/*
 * Parses a product element: the required numeric id and bugdb_id attributes, an optional type
 * attribute and the element text. The public constants hold fixed product ids for comparison.
 */
package oracle.commons.aru.search;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class product {
    final long id;
    final long bugId;
    final product_type productType;
    final String text;
    public static int DB_PRODUCT_ID = 9480;
    public static int RDBMS_SERVER_PRODUCT_ID = 9481;
    public static int OGG_PRODUCT_ID = 16808;

    product(Node productNode) {
        NamedNodeMap attributes = productNode.getAttributes();
        Node type = attributes.getNamedItem("type");

        // Both attributes are required; a missing one throws NullPointerException and non-numeric
        // text throws NumberFormatException.
        this.id = Long.parseLong(attributes.getNamedItem("id").getTextContent());
        this.bugId = Long.parseLong(attributes.getNamedItem("bugdb_id").getTextContent());
        // A missing type attribute leaves productType null. This uses the default-locale
        // toUpperCase, unlike the Locale.ENGLISH uppercasing in patch.
        this.productType = type != null ? product_type.valueOf(type.getTextContent().toUpperCase()) : null;
        this.text = productNode.getTextContent();
    }

    @Override
    public String toString() {
        return "product{" +
                "id=" + id +
                ", bugId=" + bugId +
                ", product_type2=" + productType +
                ", text='" + text + '\'' +
                '}';
    }
}
