package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * A message of an upgrade XML report: its id and its values.
 */
class message_t extends xml_node_t {

    final String id;
    final List<messagevalue_t> values = new ArrayList<>();

    message_t(Node node) throws COM116 {
        super(node, "Message");
        this.id = attr("ID");
        for (Node valueNode : children("MessageValue")) {
            values.add(Parse.parse_messagevalue_xml(valueNode));
        }
    }
}
