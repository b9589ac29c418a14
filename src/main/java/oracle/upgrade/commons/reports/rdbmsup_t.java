/*
 * Reads one RDBMSUP element, the report of one container, into its version attributes and the
 * nested database, components, system resources, initialization parameters and checks. Single
 * entries come from the first child element of their name and stay null when that child is absent.
 * Lists gather the entries of every Components or PreUpgradeChecks child in document order and
 * stay empty when there is none.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The report of one container in an upgrade XML report: the release, the database, its components,
 * its system resources, its initialization parameters and its checks.
 */
class rdbmsup_t extends xml_node_t {

    final String version;
    final String supportedOracleVersions;
    final database_t database;
    final List<component_t> components = new ArrayList<>();
    final systemresource_t systemResource;
    final initparams_t initParams;
    final List<preupgradecheck_t> checks = new ArrayList<>();

    rdbmsup_t(Node node) throws COM116 {
        super(node, "RDBMSUP");
        this.version = attr("version");
        this.supportedOracleVersions = attr("SupportedOracleVersions");
        Node databaseNode = child("Database");
        this.database = databaseNode == null ? null : Parse.parse_database_xml(databaseNode);
        // Several Components wrappers merge into one list; for example, two wrappers with three
        // and two components give five entries in that order.
        for (Node componentsNode : children("Components")) {
            components.addAll(Parse.parse_components_xml(componentsNode));
        }
        Node resourceNode = child("SystemResource");
        this.systemResource = resourceNode == null ? null : Parse.parse_systemresource_xml(resourceNode);
        Node paramsNode = child("InitParams");
        this.initParams = paramsNode == null ? null : Parse.parse_initparams_xml(paramsNode);
        for (Node checksNode : children("PreUpgradeChecks")) {
            checks.addAll(Parse.parse_preupgradechecks_xml(checksNode));
        }
    }
}
