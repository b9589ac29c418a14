/*
 * Builds the inclusion list for relocated databases by querying a container row for each cloned
 * database held in the builder. The row comes either from the source connection directly or, on
 * the target CDB connection, through each clone's database link. The two static factories differ
 * only in the SQL client they open, the SID parameter they pass down and the link suffix function.
 * Every query then has the same shape: one string of eleven fields separated by ":_:", which
 * runQuery sends and processRow splits into a Container. generateList walks the clones in builder
 * order, and resolve lets the parent resolve first before writing the user's source values in
 * deployment mode.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * The {@link RelocateResolver} resolves the inclusion list for relocated
 * databases, querying the database through a SQL client and, for the target,
 * through the database link of each cloned database.
 */
public class RelocateResolver extends DeployResolver {

    /**
     * The {@link ExecuteSql} client to run queries on the database.
     */
    private final ExecuteSql sql;

    /**
     * Provides the database link suffix for the queries; for the source
     * database no link is used.
     */
    private final Function<ClonedDB, String> linkFunc;

    /**
     * Standard constructor for the relocation.
     *
     * @param prefix    the parameter which is being resolved.
     * @param builder   the list of parameters built so far.
     * @param gear      the {@link UpgradeSettingsGear} where to retrieve objects.
     * @param sidParam  the parameter holding the SID.
     * @param sql       the client used to run the queries.
     * @param linkFunc  provides the database link for a cloned database.
     */
    private RelocateResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear, ConfigParameter sidParam, ExecuteSql sql, Function<ClonedDB, String> linkFunc) {
        // The parent receives the local key of the given SID parameter (sid for the source
        // factory, targetCdb for the target one) and the negation of the deploy flag, so true is
        // passed outside deployment mode and false inside it.
        super(prefix, builder, gear, sidParam.getLocalKey(prefix), !gear.getDeployMode().isDeploy());
        this.sql = sql;
        this.linkFunc = linkFunc;
    }

    /**
     * Static constructor to handle the source relocate parameters.
     *
     * @param prefix  the parameter which is being resolved.
     * @param builder the list of parameters built so far.
     * @param gear    the {@link UpgradeSettingsGear} where to retrieve objects.
     */
    public static RelocateResolver sourceRelocateResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // When no source client is available, orElseThrow raises IllegalStateException, so this
        // factory never builds a resolver without a connection.
        ExecuteSql sql = UpgradeConfigUtils.sourceDBClient(gear, prefix, logger, gear.getConfigFilesBase()).orElseThrow(IllegalStateException::new);
        // An empty suffix leaves every view name unchanged, so source queries read the connected
        // database itself.
        Function<ClonedDB, String> linkFunc = clone -> "";
        return new RelocateResolver(prefix, builder, gear, UpgradeConfigParameters.sid, sql, linkFunc);
    }

    /**
     * Static constructor to handle the target relocate parameters.
     *
     * @param prefix  the parameter which is being resolved.
     * @param builder the list of parameters built so far.
     * @param gear    the {@link UpgradeSettingsGear} where to retrieve objects.
     */
    public static RelocateResolver targetRelocateResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // As for the source, a missing target CDB client makes the factory throw
        // IllegalStateException instead of returning a resolver.
        ExecuteSql sql = UpgradeConfigUtils.targetCDBClient(gear, prefix, logger, gear.getConfigFilesBase()).orElseThrow(IllegalStateException::new);
        // The clone's SQL link text is appended right after each view name, so one target
        // connection reaches every cloned database through that clone's own link.
        Function<ClonedDB, String> linkFunc = clone -> clone.getDbLink().getSqlLink();
        return new RelocateResolver(prefix, builder, gear, UpgradeConfigParameters.targetCdb, sql, linkFunc);
    }

    /**
     * Create a NonCDB {@link Container} out of the NonCDB.
     *
     * @param clonedDB to get the dbLink and db name from.
     *
     * @return the generated container.
     */
    private Container createNonCDBContainer(ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        // The SID is upper-cased with the English locale so the result does not depend on the
        // default locale; the "N/A" default marks a missing key and is rejected just below with
        // the prefix as message.
        String sourceSid = this.parser.getOrDefault(UpgradeConfigParameters.sid.getLocalKey(this.prefix), "N/A").toUpperCase(Locale.ENGLISH);
        if (sourceSid.equals("N/A")) {
            throw new IllegalArgumentException(prefix);
        }
        String query;
        if (Utilities.cmpVersions(clonedDB.getDbVersion(), Version.V121) < 0) {
            // databases before 12.1 have no containers, so CON_ID is 0 and the GUID is synthetic
            String syntheticGuid = Utilities.genUUID();
            logger.info(lang.entxt("RDR_MX2"));
            // Fields in the order processRow reads them: CON_ID, DBID, GUID, name, three NO flags,
            // the "N/A" application root con id, two more NO flags, then the priority. Here CON_ID
            // and priority are both 0, the GUID is the generated UUID, and the SID stands as the
            // name with each single quote doubled (O'X becomes O''X).
            query = String.format(String.join(" ",
                    "select ",
                    "    0||':_:'||",
                    "    DBID||':_:'||",
                    "    '%s:_:'||",
                    "    '%s:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    'N/A:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    0",
                    "from sys.v$database%s;"
                    ), syntheticGuid, sourceSid.replace("'", "''"), linkFunc.apply(clonedDB));
        } else {
            logger.info(lang.entxt("RDR_MX1"));
            // From 12.1 on, the real CON_ID and GUID come from v_$containers, and CON_ID also
            // fills the priority field; the name is still the user's SID rather than the container
            // name.
            query = String.format(String.join(" ",
                    "select ",
                    "    CON_ID||':_:'||",
                    "    DBID||':_:'||",
                    "    GUID||':_:'||",
                    "    '%s:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    'N/A:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    CON_ID",
                    "from sys.v_$containers%s;"
                    ), sourceSid.replace("'", "''"), linkFunc.apply(clonedDB));
        }
        logger.info(lang.entxt("END"));
        // The query is only built in this method; it is executed by runQuery, so any query failure
        // surfaces from there.
        return runQuery(query, clonedDB);
    }

    /**
     * Create a PDB {@link Container} out of the PDB.
     *
     * @param clonedDB to get the dbLink and db name from.
     *
     * @return the generated container.
     */
    private Container createPDBContainer(ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        boolean isRoot = false;
        // The root check runs only in deployment mode; otherwise isRoot stays false and the row is
        // read from the clone's container metadata.
        if (this.isDeploy) {
            // check whether the cloned database is the CDB root
            String code = String.format("select count(*) from sys.v_$containers%s where name='%s';", linkFunc.apply(clonedDB), "CDB$ROOT");
            // A count above zero for the CDB$ROOT container behind the link marks the clone as a
            // CDB root.
            isRoot = Integer.parseInt(this.sql.simpleQueryNoError(code)) > 0;
        }
        String query;
        if (isRoot) {
            logger.info(lang.entxt("RDR_MX3"));
            // random value for CON_ID and DBID
            int con_id = new SecureRandom().nextInt();
            query = String.format(String.join(" ",
                    "select ",
                    "    '%s:_:'||",
                    "    '%s:_:'||",
                    "    '%s:_:'||",
                    "    '%s:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    'N/A:_:'||",
                    "    'NO:_:'||",
                    "    'NO:_:'||",
                    "    '%s'",
                    "from sys.dual;"
                    ), con_id, new SecureRandom().nextInt(), Utilities.genUUID(), clonedDB.getRemoteDbName().replace("'", "''"), con_id);
        } else {
            logger.info(lang.entxt("RDR_MX4"));
            // This counts the non-null upgrade priorities for con_id# above 2 on this client's own
            // connection, with no link suffix. A null or "0" result selects the plain name lookup
            // below.
            String priorityQuery = "select count(upgrade_priority) from sys.container$ where con_id# > 2;";
            String priorityResults = this.sql.simpleQueryNoError(priorityQuery);
            if (priorityResults == null || priorityResults.equals("0")) {
                // Without priorities, the row is matched by name case-insensitively on both sides,
                // and CON_ID doubles as the priority.
                query = String.format(String.join(" ",
                        "select ",
                        "    CON_ID||':_:'||",
                        "    DBID||':_:'||",
                        "    GUID||':_:'||",
                        "    NAME||':_:'||",
                        "    'NO:_:'||",
                        "    'NO:_:'||",
                        "    'NO:_:'||",
                        "    'N/A:_:'||",
                        "    'NO:_:'||",
                        "    'NO:_:'||",
                        "    CON_ID",
                        "from sys.v_$containers%s ",
                        "where upper(NAME)=upper('%s');"
                        ), linkFunc.apply(clonedDB), clonedDB.getRemoteDbName().replace("'", "''"));
            } else {
                // With priorities, the two views are joined on con id. decode puts the container's
                // UPGRADE_PRIORITY, or CON_ID where it is null, into the last field. Rows are
                // sorted by priority and then con id, and the row is matched by name case-insensitively.
                query = String.format(String.join(" ",
                        "select ",
                        "    V.CON_ID||':_:'||",
                        "    V.DBID||':_:'||",
                        "    V.GUID||':_:'||",
                        "    V.NAME||':_:'||",
                        "    'NO:_:'||",
                        "    'NO:_:'||",
                        "    'NO:_:'||",
                        "    'N/A:_:'||",
                        "    'NO:_:'||",
                        "    'NO:_:'||",
                        "    (decode(C.UPGRADE_PRIORITY,NULL,V.CON_ID,C.UPGRADE_PRIORITY))",
                        "from sys.v$containers%s v, sys.container$%s c ",
                        "where v.con_id = c.con_id# and upper(v.NAME)=upper('%s') ",
                        "order by c.upgrade_priority, v.con_id;"
                        ), linkFunc.apply(clonedDB), linkFunc.apply(clonedDB), clonedDB.getRemoteDbName().replace("'", "''"));
            }
        }
        logger.info(lang.entxt("END"));
        return runQuery(query, clonedDB);
    }

    /**
     * Run the prepared query.
     *
     * @param query    prepared query for the database.
     * @param clonedDB used for processing and error reporting.
     *
     * @return the parsed container from the query.
     */
    private Container runQuery(String query, ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        try {
            // simpleQuery returns the concatenated field as a single string; processRow turns a
            // null result into its own error.
            String result = this.sql.simpleQuery(query);
            return processRow(result, clonedDB);
        } catch (SQLException err) {
            // A SQLException becomes a ConfigurationError naming the remote database and its link
            // text, so callers only deal with configuration errors.
            throw new ConfigurationError(lang.entxt("RDR_M1", clonedDB.getRemoteDbName(), linkFunc.apply(clonedDB)));
        } finally {
            // The finally block logs END both when a container is returned and when an error is
            // thrown.
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Process the line, if any, received as value from the database.
     *
     * @param rawLine  the string, if any, retrieved from the database.
     * @param clonedDB used for logging and exception handling.
     *
     * @return the generated {@link Container}.
     */
    private Container processRow(String rawLine, ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        // A null line means the query produced no value; it becomes a ConfigurationError naming
        // the remote database.
        if (rawLine == null) {
            throw new ConfigurationError(lang.txt("RDR_M2", clonedDB.getRemoteDbName()));
        }
        // split takes a regex and drops trailing empty strings. A row whose last field is empty
        // therefore gives 10 parts and fails the check below, as does a value that itself contains
        // ":_:".
        String[] parts = rawLine.split(":_:");
        // Every query above yields exactly eleven fields, for example
        // "3:_:123:_:ABC:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:3".
        if (parts.length != 11) {
            // I do not expect this error condition to be reached.
            logger.info(lang.entxt("LOG_ONE_VALUE", rawLine));
            throw new ConfigurationError(lang.txt("RDR_M3", clonedDB.getRemoteDbName(), parts.length));
        }
        String conId                      = parts[0].trim();
        String dbid                       = parts[1].trim();
        String guid                       = parts[2].trim();
        String name                       = parts[3].trim();
        String applicationRoot            = parts[4].trim();
        String applicationPDB             = parts[5].trim();
        String applicationSeed            = parts[6].trim();
        String applicationRootConId       = parts[7].trim();
        String applicationRootClone       = parts[8].trim();
        String proxyPdb                   = parts[9].trim();
        String pdbPriorityValue           = parts[10].trim();
        logger.info(lang.entxt("END"));
        // Only a case-insensitive "YES" turns a flag true. The queries here always emit "NO", so
        // every such flag is false, and the priority string is passed on as read.
        return Container.newContainer(conId,
                dbid,
                guid,
                name,
                applicationRoot.equalsIgnoreCase("YES"),
                applicationPDB.equalsIgnoreCase("YES"),
                applicationSeed.equalsIgnoreCase("YES"),
                applicationRootConId,
                applicationRootClone.equalsIgnoreCase("YES"),
                proxyPdb.equalsIgnoreCase("YES"),
                pdbPriorityValue);
    }

    /**
     * Generation of the inclusion list for the relocate parameters.
     *
     * @param isCDB  the value of isCDB for the database.
     * @return the generated list of containers.
     */
    @Override
    public List<Container> generateList(boolean isCDB, String dbVersion, boolean isPreupgrade) {
        logger.info(lang.entxt("START"));
        List<Container> containers = new ArrayList<>();
        // One container is produced per cloned database, in the builder's order; an empty clone
        // list gives an empty list.
        for (ClonedDB db : builder.getClonedDBs()) {
            Container container;
            // isNonCDB chooses between the database-level row and the container-level row for this
            // clone.
            if (db.isNonCDB()) {
                logger.info(lang.entxt("RDR_MX5"));
                container = createNonCDBContainer(db);
            } else {
                logger.info(lang.entxt("RDR_MX6"));
                container = createPDBContainer(db);
            }
            logger.info(container.toString());
            containers.add(container);
        }
        // morph after all containers are retrieved
        if (isCDB) {
            // The validator registered for this prefix reshapes the whole list at once, which is
            // why it runs only after every clone has been queried. When isCDB is false, the list
            // is returned exactly as queried.
            gear.getValidator(prefix).morphForUnplugRelocate(containers);
        }
        logger.info(lang.entxt("END"));
        return containers;
    }

    /**
     * Resolves the configuration through the parent resolver and, in
     * deployment mode, stores the source values set by the user in the builder.
     */
    @Override
    public void resolve() {
        // The parent resolution runs first, so the user values written below replace any that it
        // stored in the same builder fields.
        super.resolve();
        if (this.isDeploy) {
            // in deployment mode use the source values as set by the user
            this.builder.sid(this.parser.getOrDefault(UpgradeConfigParameters.sid.getLocalKey(this.prefix), "N/A"));
            this.builder.sourceHome(this.parser.getOrDefault(UpgradeConfigParameters.sourceHome.getLocalKey(this.prefix), "N/A"));
            this.builder.sourceTnsAdminDir(this.parser.getOrDefault(UpgradeConfigParameters.sourceTnsAdminDir.getLocalKey(this.prefix), "N/A"));
            this.builder.sourceLdapAdminDir(this.parser.getOrDefault(UpgradeConfigParameters.sourceLdapAdminDir.getLocalKey(this.prefix), "N/A"));
        }
    }

}
