/*
 * Reads one Parameter element of the initialization parameters into text fields and one flag.
 * Entries of the Update, NonHandled, Rename and Remove groups all use this class, and any
 * attribute an entry lacks reads as empty text.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * An initialization parameter entry of an upgrade XML report.
 */
class parameter_xml_record_t extends xml_node_t {

    final String name;
    final String atleast;
    final String type;
    final String newName;
    final String newValue;
    final boolean deprecated;

    parameter_xml_record_t(Node node) throws COM116 {
        super(node, "Parameter");
        this.name = attr("name");
        this.atleast = attr("atleast");
        this.type = attr("type");
        this.newName = attr("newName");
        this.newValue = attr("newValue");
        // deprecated is true only for TRUE in any case.
        this.deprecated = boolAttr("deprecated");
    }
}
