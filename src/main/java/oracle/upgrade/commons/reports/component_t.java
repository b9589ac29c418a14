/*
 * Reads one Component element of an upgrade XML report into final fields, and throws COM116 when
 * the node is not an element named Component.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * A component entry of an upgrade XML report.
 */
class component_t extends xml_node_t {

    final String id;
    final String type;
    final String cid;
    final String script;
    final String version;
    final boolean install;
    final boolean removed;
    final String status;

    component_t(Node node) throws COM116 {
        super(node, "Component");
        this.id = attr("id");
        this.type = attr("type");
        this.cid = attr("cid");
        this.script = attr("script");
        this.version = attr("version");
        // Both flags are true only for the text TRUE in any case after trimming, so a value such
        // as 1 or yes, or a missing attribute, reads as false.
        this.install = boolAttr("install");
        this.removed = boolAttr("removed");
        this.status = attr("status");
    }
}
