package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Tablespace;

/**
 * Tablespaces of one container as a {@link TablespaceTask} found them.
 */
public class TablespaceUnit {

    public final String conName;

    public final Map<String, Tablespace> tablespacesMap;

    public TablespaceUnit(String conName, Map<String, Tablespace> tablespacesMap) {
        this.conName = conName;
        this.tablespacesMap = tablespacesMap;
    }
}
