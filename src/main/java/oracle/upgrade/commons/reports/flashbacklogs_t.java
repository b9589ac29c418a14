package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The flashback logs entry of the system resources of an upgrade XML report.
 */
class flashbacklogs_t extends xml_node_t {

    final String name;
    final long additionalSize;

    flashbacklogs_t(Node node) throws COM116 {
        super(node, "FlashbackLogs");
        this.name = attr("name");
        this.additionalSize = longAttr("additional_size");
    }
}
