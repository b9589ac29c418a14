/*
 * Holds the fixed SQL text run against the configured database to read instance, database,
 * parameter, RAC, container, patch and ASM details. Each constant pairs its query with a flag that
 * says whether the result has to be gathered from each PDB. The multi-column queries are assembled
 * by private static helpers that concatenate the columns into one delimited string per row, so
 * every query returns a single text column.
 */
package oracle.patch.config.links;

/**
 * Queries needed to extract information from the user-defined database.
 */
public enum ConfigSql {

    /// V$INSTANCE related queries

    /** returns STATUS, e.g., OPEN */
    INSTANCE_STATUS("select status from sys.v$instance;", true),

    /** returns VERSION, e.g., 12.1.0.1 */
    INSTANCE_VERSION("select version from sys.v$instance;"),

    /** returns VERSION_FULL, e.g., 12.2.0.1.170718 */
    INSTANCE_VERSION_FULL("select version_full from sys.v$instance;"),

    /** returns INSTANCE_NAME */
    INSTANCE_NAME("select instance_name from sys.v$instance;"),

    /** indicates database tag, e.g., EE, SE2, or XE */
    INSTANCE_EDITION("select upper(trim(EDITION)) from sys.v$instance;"),

    /// V$DATABASE related queries

    /** returns OPEN_MODE, e.g., READ WRITE */
    DATABASE_OPENMODE("select open_mode from sys.v$database;", true),

    /** Returns db_unique_name */
    DATABASE_UNIQUE_NAME("select db_unique_name from sys.v$database;"),

    /** returns the CDB column, telling whether the database is a CDB */
    DATABASE_ISCDB("select cdb from sys.v$database;"),

    /** returns PRIMARY for primary role or STANDBY */
    DATABASE_ROLE("select database_role from sys.v$database;"),


    /// V$PARAMETER related queries

    /**
     * Enables handling of pdb db names as case-sensitive. Non-documented
     * parameter.
     */
    PARAMETER_CASE_SENSITIVE("select value from sys.v$parameter where upper(name)='_PDB_NAME_CASE_SENSITIVE';"),

    /** Used to get value from v$parameter */
    PARAMETER_COMPATIBLE("select value from sys.v$parameter where name='compatible';"),
    /**
     * Like the other parameter queries, this returns the value as the text v$parameter stores it.
     * Any numeric conversion is left to the caller.
     */
    PARAMETER_CPU_COUNT("select value from sys.v$parameter where name='cpu_count';"),
    PARAMETER_PARALLEL_THREADS("select value from sys.v$parameter where name='parallel_threads_per_cpu';"),

    /** Query how DB was started */
    PARAMETER_CLUSTER_DB("select value from sys.v$parameter where name='cluster_database';"),

    /** Returns RAC information about nodes and their spfiles */
    RAC_CLUSTER_DB("select value from sys.v$parameter where name = 'cluster_database';"),
    /**
     * Returns one row per instance across the cluster, joined to that instance's spfile parameter
     * by inst_id and formatted as name@host@spfile. When an instance has no spfile value the last
     * field becomes N/A, as in inst1@nodeA@N/A.
     */
    RAC_NODE_INFO("select instance_name || '@' || host_name || '@' || nvl(value, 'N/A') "
            + "from sys.gv$instance a, sys.gv$parameter b "
            + "where a.inst_id = b.inst_id and b.name = 'spfile';"),
    /**
     * Cluster-wide form that yields inst_id@spfile for each instance. The query below reads only
     * the local instance's spfile value.
     */
    SPFILE_INFO("select inst_id || '@' || value output from sys.gv$parameter where name='spfile';"),
    SPFILE_INFO_QUERY("select value from sys.v$parameter where name='spfile';"),

    /** returns diag info, e.g., /u01/app/oracle/diag/rdbms/upgdb/upgdb/trace */
    DIAG_INFO("select value from sys.v$diag_info where name = 'Diag Trace';"),

    /*
     * Container info together with the upgrade priority:
     * CON_ID DBID GUID NAME APPLICATION_ROOT APPLICATION_PDB APPLICATION_SEED
     * APPLICATION_ROOT_CON_ID APPLICATION_ROOT_CLONE PROXY_PDB UPGRADE_PRIORITY
     */
    CONTAINER_INFO_WITH_PRIORITY(getContainerQueryWithPriority()),

    /** Mount mode version, using CON_ID in place of the upgrade priority */
    CONTAINER_INFO_WITH_PRIORITY_MOUNT(getContainerQueryWithPriorityMount()),

    /*
     * RU/RUR SQL patches successfully applied for the current major version
     * and not rolled back afterwards.
     */
    PATCH_INFO(getPatchQuery(), true),

    /** returns the ASM disk groups related to the data files */
    ASM_DISK_GROUPS("select distinct v.name as dg from sys.dba_data_Files ddf inner join sys.gv$asm_diskgroup v " +
            "on '+' || v.name = substr(ddf.file_name, 1, instr(ddf.file_name, '/') - 1);");

    /**
     * Every query string ends with a semicolon, and getQuery hands back that terminator as part of
     * the text.
     */
    private final String query;
    /**
     * True only for INSTANCE_STATUS, DATABASE_OPENMODE and PATCH_INFO. All other constants go
     * through the one-argument constructor.
     */
    private final boolean eachPdb;

    /***************************************************************
     *
     * CONSTRUCTORS
     *
     **************************************************************/

    ConfigSql(String query) {
        // Delegates with false, so constants declared with only a query are not collected per PDB.
        this(query, false);
    }

    ConfigSql(String query, boolean eachPdb) {
        this.query = query;
        this.eachPdb = eachPdb;
    }


    /***************************************************************
     *
     * PUBLIC
     *
     **************************************************************/

    /**
     * @return the query to be executed on the database.
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return true if the result of the query need to be collected from each PDB
     *         to identify failing PDBs.
     */
    public boolean isEachPdb() {
        return eachPdb;
    }


    /***************************************************************
     *
     * PRIVATE/HELPERS
     *
     **************************************************************/

    private static String getContainerQueryWithPriority() {
        // This runs from a constant initializer, which works because it reads only literals and no
        // static fields of the enum. String.join inserts single spaces between the fragments.
        // Eleven fields are joined with ':_:', a null APPLICATION_ROOT_CON_ID becomes N/A, and a
        // null priority becomes -1. Rows come back ordered by priority with nulls last and then by
        // con_id. Because of the join with container$, only containers that have a matching
        // con_id# row are returned.
        return String.join(" ", "select V.CON_ID||':_:'||",
                                "V.DBID||':_:'||",
                                "V.GUID||':_:'||",
                                "V.NAME||':_:'||",
                                "V.APPLICATION_ROOT||':_:'||",
                                "V.APPLICATION_PDB||':_:'||",
                                "V.APPLICATION_SEED||':_:'||",
                                "NVL(TO_CHAR(V.APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                                "V.APPLICATION_ROOT_CLONE||':_:'||",
                                "V.PROXY_PDB||':_:'||",
                                "decode(C.UPGRADE_PRIORITY, NULL, -1, C.UPGRADE_PRIORITY)",
                                "from sys.v$containers v, sys.container$ c",
                                "where v.con_id = c.con_id#",
                                "order by c.upgrade_priority nulls last, v.con_id;");
    }

    private static String getContainerQueryWithPriorityMount() {
        // Reads only v$containers, without joining container$, and repeats CON_ID as the eleventh
        // field where the other query puts the priority. Rows keep the same eleven-field ':_:'
        // layout and are ordered by con_id.
        return String.join(" ", "select CON_ID||':_:'||",
                                "DBID||':_:'||",
                                "GUID||':_:'||",
                                "NAME||':_:'||",
                                "APPLICATION_ROOT||':_:'||",
                                "APPLICATION_PDB||':_:'||",
                                "APPLICATION_SEED||':_:'||",
                                "NVL(TO_CHAR(APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                                "APPLICATION_ROOT_CLONE||':_:'||",
                                "PROXY_PDB||':_:'||",
                                "CON_ID",
                                "from sys.v$containers order by con_id;");
    }

    private static String getPatchQuery() {
        // Each row is action time (DD-MM-YYYY HH24:MI:SS), action, status, description and
        // patch_id, joined with '#', with nulls replaced by '0' or 0. Rows are kept only for
        // successful APPLY actions of RU or RUR patches whose target_version starts with the first
        // two characters of the instance version. For example, version 19.0.0.0.0 gives '19',
        // which matches target 19.21. An apply is dropped when a later successful ROLLBACK exists
        // for the same patch_id, but an apply made after that rollback is still listed. Results
        // are ordered by action time and then description.
        return String.join(" ", "select  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                                "        NVL(action,'0')||'#'||",
                                "        NVL(status,'0')||'#'||",
                                "        NVL(description,'0')||'#'||",
                                "        NVL(patch_id,0)",
                                "FROM sys.dba_registry_sqlpatch p1,",
                                "     (select substr(version, 1, 2) major_version from sys.v$instance) i",
                                "WHERE action = 'APPLY' AND",
                                "      status = 'SUCCESS' AND",
                                "      patch_type in ('RU', 'RUR') AND",
                                "      target_version like i.major_version || '%' AND",
                                "      not exists(SELECT 1",
                                "        FROM sys.dba_registry_sqlpatch p2",
                                "WHERE p1.patch_id = p2.patch_id AND",
                                "      p1.action_time < p2.action_time AND",
                                "      p2.patch_type in ('RU', 'RUR') AND",
                                "      p2.action = 'ROLLBACK' AND",
                                "      p2.status = 'SUCCESS')",
                                "ORDER BY action_time, description;");
    }

}
