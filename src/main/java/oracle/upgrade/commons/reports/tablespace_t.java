/*
 * Reads one Tablespace element into its name, four numeric values parsed as longs and the fauto
 * flag.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * A tablespace entry of the system resources of an upgrade XML report.
 */
class tablespace_t extends xml_node_t {

    final String name;
    final long additionalSize;
    final long min;
    final long alloc;
    final long incBy;
    final boolean fauto;

    tablespace_t(Node node) throws COM116 {
        super(node, "Tablespace");
        this.name = attr("name");
        // A blank or missing number gives 0, and one that does not parse throws COM116; fauto is
        // true only for TRUE in any case.
        this.additionalSize = longAttr("additional_size");
        this.min = longAttr("min");
        this.alloc = longAttr("alloc");
        this.incBy = longAttr("inc_by");
        this.fauto = boolAttr("fauto");
    }
}
