/*
 * Builds, for one container, a map from component id to Component, sorted by id. It merges
 * per-version component sizing data from compInfo with the rows of sys.registry$. Components known
 * to compInfo come first. Registry rows that compInfo does not list are then added as application
 * components. The MISC PDB details are gathered synchronously by a MiscPdbTask within call(). The
 * result is wrapped in a ComponentUnit.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.Component;

public class ComponentTask<CONFIG extends CommonConfig> implements Callable<ComponentUnit> {

    private final String conName;
    private final ExecuteSql sql;
    private final CONFIG config;
    private final UpgLogger logger;
    private final Container container;
    private final String queryDelimiter;

    private final Map<String, String> compInfo;
    private final Map<String, String> constants;

    public ComponentTask(Container container, ExecuteSql sql, CONFIG config,
                         UpgLogger logger, Map<String, String> compInfo, Map<String, String> constants) {
        this.container = container;
        // The container name depends on the current stage, and it is used for the registry and
        // MISC tablespace queries. The block size query always runs in CDB$ROOT.
        this.conName = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(config, container);
        this.sql = sql;
        this.config = config;
        this.logger = logger;

        // Separates the nine fields that the registry query concatenates into one string per row.
        this.queryDelimiter = ":_:";

        this.compInfo = compInfo;
        this.constants = constants;
    }

    @Override
    public ComponentUnit call() throws Exception {

        List<String> removedComponents = new ArrayList<>();  // these have been removed and need to be EXCLUDEd

        String lowerVersion;
        String verSuffix;

        if (Integer.parseInt(constants.get("SOURCE_VERSION_0_DOTS")) >= 18) {
            lowerVersion = constants.get("SOURCE_VERSION_0_DOTS") + "_0";
            verSuffix = "_full";
        } else {
            lowerVersion = constants.get("SOURCE_VERSION_3_DOTS").replace(".", "_");
            verSuffix = "";
        }

        String blockSizeQuery = "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";
        String db_block_size = this.sql.simpleQuery("CDB$ROOT", blockSizeQuery);
        // A 16K block size later doubles XDB's ins_def_kbytes.
        boolean is16KBlockSize = db_block_size.trim().equals("16384");

        String compQuery = String.format("SELECT r.cid || '" + this.queryDelimiter + "' || " +
                "       dbms_registry.status_name(r.status) || '" + this.queryDelimiter + "' || " +
                "      r.version%s || '" + this.queryDelimiter + "' || " +
                "      r.schema# || '" + this.queryDelimiter + "' || " +
                "      u.name || '" + this.queryDelimiter + "' || " +
                "      d.default_tablespace || '" + this.queryDelimiter + "' || " +
                "      r.prv_version%s || '" + this.queryDelimiter + "' || " +
                "      r.org_version%s || '" + this.queryDelimiter + "' || " +
                "      r.namespace " +
                "FROM sys.registry$ r " +
                "JOIN sys.user$ u on u.user#=r.schema# " +
                "LEFT OUTER JOIN sys.dba_users d on d.username = u.name;", verSuffix, verSuffix, verSuffix);
        List<String> compInfoFromDB = this.sql.quickSQL(this.conName, compQuery);

        String removedrString = this.compInfo.get("removed_components");
        // The removed_components value is a comma-separated list of component ids, which sets each
        // Component's removed flag.
        if (removedrString != null)
            removedComponents.addAll(Arrays.asList(removedrString.split(",")));

        Map<String, String> compQueryMap = new HashMap<>();

        for (String componentRow : compInfoFromDB) {
            // A limit of -1 keeps trailing empty fields, so a row with empty values still has all
            // nine indexes.
            String[] componentsDB = componentRow.split(this.queryDelimiter, -1);
            String cid = componentsDB[0];
            compQueryMap.put(cid, componentRow);
        }

        HashSet<String> hs = new HashSet<>();

        // Keys look like "19_0.XDB.sys_kbytes". Only keys whose first segment equals the prefix,
        // ignoring case, give their second segment as a component id. A key without a dot, such as
        // removed_components, never matches, so index 1 is never read on it.
        for (Map.Entry<String, String> e : this.compInfo.entrySet()) {
            String key = e.getKey();
            String[] stringVals = key.split("\\.");
            if (lowerVersion.equalsIgnoreCase(stringVals[0]))
                hs.add(stringVals[1]);
        }

        Map<String, Component> props = new TreeMap<>();
        for (String cid : hs) {
            String cname = this.compInfo.get(lowerVersion + "." + cid + ".cname");
            String script = this.compInfo.get(lowerVersion + "." + cid + ".script");
            // Every size entry must exist for each id and parse as a long, or call() throws.
            long sys_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".sys_kbytes"));
            long sysaux_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".sysaux_kbytes"));
            long def_ts_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".def_ts_kbytes"));
            long ins_sys_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".ins_sys_kbytes"));
            long ins_def_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".ins_def_kbytes"));
            long archivelog_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".archivelog_kbytes"));
            long flashbacklog_kbytes = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".flashbacklog_kbytes"));
            long pdb_archivelog_kb = Long.parseLong(this.compInfo.get(lowerVersion + "." + cid + ".pdb_archivelog_kbytes"));

            String status;
            String version;
            long numSchema;
            String schema;
            String def_ts;
            String prev_version;
            String orig_version;
            String namespace;

            boolean processed;
            boolean install;

            String compRow = compQueryMap.get(cid);
            if (compRow != null) {
                String[] componentsDB = compRow.split(this.queryDelimiter, -1);
                status = componentsDB[1];
                version = componentsDB[2];
                numSchema = Long.parseLong(componentsDB[3]);
                schema = componentsDB[4];
                def_ts = componentsDB[5];
                prev_version = componentsDB[6];
                orig_version = componentsDB[7];
                namespace = componentsDB[8];
                // A registry component is processed only if it is not APEX, its namespace is
                // SERVER, and its status is neither REMOVED nor REMOVING.
                processed = !cid.equals(Component.CompId.APEX.getCompId()) && namespace.equals("SERVER")
                        && !status.equals("REMOVED") && !status.equals("REMOVING");
                install = false;
            } else { // There might be dictionary objects in MISC component
                // Before the upgrade, the DB version differs from the high version. A MISC
                // component missing from the registry is then still processed under SYS, using
                // SYS's default tablespace.
                boolean notPostUpgrade = !this.constants.get("C_ORACLE_HIGH_VERSION_4_DOTS").equals(this.constants.get("DB_VERSION_4_DOTS"));
                if (notPostUpgrade && cid.equals(Component.CompId.MISC.getCompId())) {
                    status = null;
                    String tsQuery = "SELECT default_tablespace FROM sys.dba_users WHERE username ='SYS';";
                    String ret = this.sql.simpleQuery(this.conName, tsQuery);
                    version = null;
                    numSchema = 0;
                    schema = "SYS";
                    def_ts = ret;
                    install = false;
                    namespace = "SERVER";
                    processed = true;
                    prev_version = null;
                    orig_version = null;
                } else { // This component is not a database product on the source so lets move on
                    status = null;
                    version = null;
                    numSchema = 0;
                    schema = null;
                    def_ts = null;
                    install = false;
                    namespace = "SERVER";
                    processed = false;
                    prev_version = null;
                    orig_version = null;
                }

            }

            boolean xdb16KBlockSize = is16KBlockSize && cid.equals(Component.CompId.XDB.getCompId());

            // For XDB on a 16K block database, ins_def_kbytes of 5000 is passed as 10000.
            Component comps = Component.newFullInstance(cid, cname, version, status, numSchema,
                    schema, def_ts, script, processed, install, sys_kbytes, sysaux_kbytes,
                    def_ts_kbytes, ins_sys_kbytes, xdb16KBlockSize ? 2 * ins_def_kbytes : ins_def_kbytes,
                    archivelog_kbytes, flashbacklog_kbytes, pdb_archivelog_kb, namespace, prev_version,
                    orig_version, removedComponents.contains(cid));

            if (!props.isEmpty() && props.containsKey(cid)) {
                // keep the first entry for a component id
                continue;
            }
            props.put(cid, comps);
        }

        // Registry rows that the per-version data did not cover become application components that
        // are neither processed nor installed.
        for (Map.Entry<String, String> entry : compQueryMap.entrySet()) {
            if (props.containsKey(entry.getKey()))
                continue;
            String[] componentsDB = entry.getValue().split(this.queryDelimiter, -1);
            String cid = componentsDB[0];
            String status = componentsDB[1];
            String version = componentsDB[2];
            long numSchema = Long.parseLong(componentsDB[3]);
            String schema = componentsDB[4];
            String def_ts = componentsDB[5];
            String prev_version = componentsDB[6];
            String orig_version = componentsDB[7];
            String namespace = componentsDB[8];
            boolean processed = false;
            boolean install = false;
            Component comps = Component.newAppInstance(cid, version, status, numSchema, schema, def_ts, processed, install,
                    namespace, prev_version, orig_version, removedComponents.contains(cid));
            props.put(cid, comps);
        }


        Callable<MiscPdbInfo> pdbInfo = new MiscPdbTask<CONFIG>(this.container, this.config, this.logger, this.sql);


        // The MISC PDB details are gathered in the calling thread and are part of the unit.
        return new ComponentUnit(this.conName, props, pdbInfo.call());

    }

}
