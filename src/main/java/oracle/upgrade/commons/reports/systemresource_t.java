/*
 * Reads the SystemResource element into its tablespaces, archive and flashback logs, rollback
 * segments and recovery area, each built by Parse. Tablespaces and rollback segments are collected
 * from every child of that name in document order. Each single entry comes from the first child of
 * its name and is null when that child is absent.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

/**
 * The system resources of an upgrade XML report: tablespaces, logs, rollback segments and recovery area.
 */
class systemresource_t extends xml_node_t {

    final List<tablespace_t> tablespaces = new ArrayList<>();
    final archivelogs_t archiveLogs;
    final flashbacklogs_t flashbackLogs;
    final List<rollback_segment_t> rollbackSegments = new ArrayList<>();
    final flashback_info_t flashbackInfo;

    systemresource_t(Node node) throws COM116 {
        super(node, "SystemResource");
        for (Node tablespaceNode : children("Tablespace")) {
            tablespaces.add(Parse.parse_tablespace_xml(tablespaceNode));
        }
        // An element without an ArchiveLogs child still parses, so code reading this field gets
        // null rather than an empty entry.
        Node archiveNode = child("ArchiveLogs");
        this.archiveLogs = archiveNode == null ? null : Parse.parse_archivelogs_xml(archiveNode);
        Node flashbackLogsNode = child("FlashbackLogs");
        this.flashbackLogs = flashbackLogsNode == null ? null : Parse.parse_flashbacklogs_xml(flashbackLogsNode);
        for (Node segmentNode : children("Rollback_segment")) {
            rollbackSegments.add(Parse.parse_rollback_segment_xml(segmentNode));
        }
        Node flashbackInfoNode = child("Flashback_info");
        this.flashbackInfo = flashbackInfoNode == null ? null : Parse.parse_flashback_info_xml(flashbackInfoNode);
    }
}
