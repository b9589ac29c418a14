/*
 * Reads one Rollback_segment element into fields; inuse and next are parsed as longs, while auto
 * and max_ext stay as text.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * A rollback segment entry of the system resources of an upgrade XML report.
 */
class rollback_segment_t extends xml_node_t {

    final String name;
    final String tablespace;
    final String status;
    final String auto;
    final long inuse;
    final long next;
    final String maxExt;

    rollback_segment_t(Node node) throws COM116 {
        super(node, "Rollback_segment");
        this.name = attr("name");
        this.tablespace = attr("tablespace");
        this.status = attr("status");
        this.auto = attr("auto");
        // A missing inuse or next reads as 0, and a value that is not a whole number makes the
        // constructor throw COM116.
        this.inuse = longAttr("inuse");
        this.next = longAttr("next");
        this.maxExt = attr("max_ext");
    }
}
