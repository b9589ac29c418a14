/*
 * Lists the components installed in a container as an informational precheck. checkCode reads the
 * component map the engine collected for the container and skips entries that are not installed.
 * It turns each remaining component into an @-joined row and passes the sorted rows to the
 * engine's table serializer. When no row remains, it reports SUCCESS instead.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;

/**
 * Informs about the components of the database registry in the container: their name, version
 * and status, as the collected components information gives them.
 */
@CheckInfo(contact = "check_owner_c", fixable = false, lastModified = "07/18/22")
public class component_info<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * Column separator inside each row; the same string builds the header, so rows and header
     * split into the same three columns.
     */
    private static final String COL = "@";

    /**
     * Informational check (INFO) without a fixup, for every source version and run scope, in the
     * root and in PDBs.
     */
    public component_info(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.INFO;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        final List<String> rows = new ArrayList<>();
        // Only the component value is used; the map key plays no part in the row.
        for (Map.Entry<String, Component> e : engine.getComponents(conName).entrySet()) {
            final Component comp = e.getValue();
            // components known only to the bundle are not installed in this container
            if (comp.getCompType() == Component.CompType.METADATA || comp.isRemoved()) {
                continue;
            }
            rows.add(String.join(COL,
                    comp.getCname() != null ? comp.getCname() : comp.getCid(),
                    comp.getVersion() != null ? comp.getVersion() : "",
                    comp.getStatus() != null ? comp.getStatus() : ""));
        }
        // No installed component is left, so the result is plain SUCCESS rather than an empty
        // table.
        if (rows.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        // Natural string order; since the name comes first, rows sort by component name, with
        // uppercase before lowercase.
        rows.sort(String::compareTo);
        return Action.newJavaResult(engine.serializeTable(rows, COL,
                String.join(COL, "Component", "Version", "Status")));
    }
}
