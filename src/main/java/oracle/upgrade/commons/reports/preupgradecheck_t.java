/*
 * Reads one PreUpgradeCheck element into its id, its status and the nested rule, broken rule,
 * action, detail and fixup, each built by Parse from the first child element of that name. A
 * missing child leaves its field null instead of failing, so code reading a check must test each
 * nested field before use.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;
import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Node;

/**
 * A check of an upgrade XML report: its id, its status, the messages of its rule, broken rule and
 * action, its detail and its fixup.
 */
class preupgradecheck_t extends xml_node_t {

    final String id;
    final String status;
    final message_t rule;
    final message_t brokenRule;
    final message_t action;
    final detail_t detail;
    final fixup_t fixup;

    preupgradecheck_t(Node node) throws COM116 {
        super(node, "PreUpgradeCheck");
        this.id = attr("ID");
        this.status = attr("Status");
        this.rule = message("Rule");
        this.brokenRule = message("Broken_Rule");
        this.action = message("Action");
        // Only the first Detail and the first FixUp child are read, and later children of the same
        // name are ignored.
        Node detailNode = child("Detail");
        this.detail = detailNode == null ? null : Parse.parse_detail_xml(detailNode);
        Node fixupNode = child("FixUp");
        this.fixup = fixupNode == null ? null : Parse.parse_fixup_xml(fixupNode);
    }

    /**
     * Finds a holder child such as Rule and parses the first Message inside it; a missing holder
     * and a holder without a Message both give null.
     */
    private message_t message(String name) throws COM116 {
        Node holder = child(name);
        if (holder == null) {
            return null;
        }
        Node messageNode = XmlUtilities.getChildNodesWithName(holder, "Message").stream().findFirst().orElse(null);
        return messageNode == null ? null : Parse.parse_message_xml(messageNode);
    }
}
