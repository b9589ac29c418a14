package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * A value of a message of an upgrade XML report, with its position in the message.
 */
class messagevalue_t extends xml_node_t {

    final long position;
    final String value;

    messagevalue_t(Node node) throws COM116 {
        super(node, "MessageValue");
        this.position = longAttr("Position");
        this.value = element.getTextContent();
    }
}
