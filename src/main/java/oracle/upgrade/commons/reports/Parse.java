/*
 * Turns DOM nodes into typed record objects. Each single-node method passes the node to the
 * constructor of its record type and lets any COM116 from it propagate. The three list methods
 * pick the child nodes with one fixed element name and build each one through the matching
 * single-node method.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;
import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Node;

/**
 * The class has package access and only static members, so only classes in this package call it
 * and no instance is needed.
 */
class Parse {
    static detail_t parse_detail_xml(Node node) throws COM116 {
        // All reading of the node happens in the constructor; this method adds nothing but the
        // static entry point.
        detail_t details_node = new detail_t(node);
        return details_node;
    }
    static fixup_t parse_fixup_xml(Node node) throws COM116 {
        fixup_t fixup_node = new fixup_t(node);
        return fixup_node;
    }

    static messagevalue_t parse_messagevalue_xml(Node node) throws COM116 {
        messagevalue_t messagevalue_node = new messagevalue_t(node);
        return messagevalue_node;
    }

    static message_t parse_message_xml(Node node) throws COM116 {
        message_t message_node = new message_t(node);
        return message_node;
    }

    static rdbmsup_t parse_rdbmsup_xml(Node node) throws COM116 {
        rdbmsup_t rdbmsup_node = new rdbmsup_t(node);
        return rdbmsup_node;
    }

    static database_t parse_database_xml(Node node) throws COM116 {
        database_t database_node = new database_t(node);
        return database_node;
    }

    static component_t parse_component_xml(Node node) throws COM116 {
        component_t component_t_node = new component_t(node);
        return component_t_node;
    }

    /**
     * Only children named "Component" are used. A node with none gives an empty list, and an error
     * in any child aborts the whole list with no partial result.
     */
    static List<component_t> parse_components_xml(Node node) throws COM116 {
        List<component_t> componentNodes = new ArrayList<>();
        for (Node childNode : XmlUtilities.getChildNodesWithName(node, "Component")) {
            // Elements are added in the order that getChildNodesWithName returns them.
            componentNodes.add(parse_component_xml(childNode));
        }
        return componentNodes;
    }

    static tablespace_t parse_tablespace_xml(Node node) throws COM116 {
        tablespace_t tablespace_node = new tablespace_t(node);
        return tablespace_node;
    }

    static archivelogs_t parse_archivelogs_xml(Node node) throws COM116 {
        archivelogs_t archivelogs_node = new archivelogs_t(node);
        return archivelogs_node;
    }

    static flashbacklogs_t parse_flashbacklogs_xml(Node node) throws COM116 {
        flashbacklogs_t flashbacklogs_node = new flashbacklogs_t(node);
        return flashbacklogs_node;
    }

    static rollback_segment_t parse_rollback_segment_xml(Node node) throws COM116 {
        rollback_segment_t rollback_segment_node = new rollback_segment_t(node);
        return rollback_segment_node;
    }

    static flashback_info_t parse_flashback_info_xml(Node node) throws COM116 {
        flashback_info_t flashback_info_t_node = new flashback_info_t(node);
        return flashback_info_t_node;
    }

    static systemresource_t parse_systemresource_xml(Node node) throws COM116 {
        systemresource_t systemresource_node = new systemresource_t(node);
        return systemresource_node;
    }

    static parameter_xml_record_t parse_parameter_xml(Node node) throws COM116 {
        parameter_xml_record_t parameter_xml_record_t_node = new parameter_xml_record_t(node);
        return parameter_xml_record_t_node;
    }

    /**
     * Works like parse_components_xml but picks "Parameter" children, so an error in any single
     * parameter aborts the whole list.
     */
    static List<parameter_xml_record_t> parse_parameters_xml(Node node) throws COM116 {
        List<parameter_xml_record_t> paramaterNodes = new ArrayList<>();
        for (Node childNode : XmlUtilities.getChildNodesWithName(node, "Parameter")) {
            paramaterNodes.add(parse_parameter_xml(childNode));
        }
        return paramaterNodes;
    }

    static initparams_t parse_initparams_xml(Node node) throws COM116 {
        initparams_t initparams_node = new initparams_t(node);
        return initparams_node;
    }

    static preupgradecheck_t parse_preupgradecheck_xml(Node node) throws COM116 {
        preupgradecheck_t preupgradecheck_node = new preupgradecheck_t(node);
        return preupgradecheck_node;
    }

    /**
     * Builds one record per "PreUpgradeCheck" child, in the returned order; no such children gives
     * an empty list.
     */
    static List<preupgradecheck_t> parse_preupgradechecks_xml(Node node) throws COM116 {
        List<preupgradecheck_t> preupgradeCheckNodes = new ArrayList<>();
        for (Node childNode : XmlUtilities.getChildNodesWithName(node, "PreUpgradeCheck")) {
            preupgradeCheckNodes.add(parse_preupgradecheck_xml(childNode));
        }
        return preupgradeCheckNodes;
    }
}
