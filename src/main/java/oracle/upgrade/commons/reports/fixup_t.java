package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The fixup entry of a check of an upgrade XML report.
 */
class fixup_t extends xml_node_t {

    final String type;
    final String fixAtStage;

    fixup_t(Node node) throws COM116 {
        super(node, "FixUp");
        this.type = attr("Type");
        this.fixAtStage = attr("FixAtStage");
    }
}
