/*
 * Reads the Flashback_info element of the system resources, keeping the name as text and reading
 * every other attribute as a whole number.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The recovery area entry of the system resources of an upgrade XML report.
 */
class flashback_info_t extends xml_node_t {

    final String name;
    final long limit;
    final long used;
    final long size;
    final long reclaimable;
    final long files;
    final long minFraSize;

    flashback_info_t(Node node) throws COM116 {
        super(node, "Flashback_info");
        this.name = attr("name");
        // Each of these goes through longAttr: a missing or blank value gives 0, while a value
        // such as 1.5 or 10G is not a long and makes the constructor throw COM116.
        this.limit = longAttr("limit");
        this.used = longAttr("used");
        this.size = longAttr("size");
        this.reclaimable = longAttr("reclaimable");
        this.files = longAttr("files");
        this.minFraSize = longAttr("min_fra_size");
    }
}
