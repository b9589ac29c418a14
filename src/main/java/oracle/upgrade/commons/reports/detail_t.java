package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The detail entry of a check of an upgrade XML report.
 */
class detail_t extends xml_node_t {

    final String type;
    final String text;

    detail_t(Node node) throws COM116 {
        super(node, "Detail");
        this.type = attr("Type");
        this.text = element.getTextContent();
    }
}
