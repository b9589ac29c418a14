/*
 * Reads the Database element of an upgrade XML report into text fields and one flag. The attribute
 * names start with a capital letter, and XML attribute names are case sensitive, so a lowercase
 * name in the file reads as unset.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The database entry of an upgrade XML report.
 */
class database_t extends xml_node_t {

    final String name;
    final String containerName;
    final String containerId;
    final String version;
    final String compatibility;
    final String blocksize;
    final String platform;
    final String timezone;
    final String logMode;
    final boolean readonly;
    final String edition;

    database_t(Node node) throws COM116 {
        super(node, "Database");
        // A missing attribute gives empty text here, as the DOM getAttribute does, so none of
        // these text fields is null.
        this.name = attr("Name");
        this.containerName = attr("ContainerName");
        this.containerId = attr("ContainerId");
        this.version = attr("Version");
        this.compatibility = attr("Compatibility");
        this.blocksize = attr("Blocksize");
        this.platform = attr("Platform");
        this.timezone = attr("Timezone");
        this.logMode = attr("LogMode");
        // Readonly is true only for TRUE in any case after trimming, for example " true "; any
        // other value, or no attribute at all, gives false.
        this.readonly = boolAttr("Readonly");
        this.edition = attr("Edition");
    }
}
