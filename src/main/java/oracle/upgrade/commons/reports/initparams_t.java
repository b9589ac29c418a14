package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The initialization parameters of an upgrade XML report: those to update, to rename and to remove,
 * and those not handled.
 */
class initparams_t extends xml_node_t {

    final List<parameter_xml_record_t> update = new ArrayList<>();
    final List<parameter_xml_record_t> nonHandled = new ArrayList<>();
    final List<parameter_xml_record_t> rename = new ArrayList<>();
    final List<parameter_xml_record_t> remove = new ArrayList<>();

    initparams_t(Node node) throws COM116 {
        super(node, "InitParams");
        addParameters("Update", update);
        addParameters("NonHandled", nonHandled);
        addParameters("Rename", rename);
        addParameters("Remove", remove);
    }

    private void addParameters(String group, List<parameter_xml_record_t> target) throws COM116 {
        for (Node groupNode : children(group)) {
            target.addAll(Parse.parse_parameters_xml(groupNode));
        }
    }
}
