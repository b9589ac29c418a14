package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import oracle.commons.pojo.RacConfigInfo;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Base of the classes that read, while the configuration is being worked out, the state of a database
 * named in the configuration file. The database is reached through the tools of its home, directly or,
 * when a database link is given, through that link (the queries put the link where they hold {@code %s}).
 * It also answers the cluster questions of {@link RacConfigInfo}.
 */
public abstract class DBValidable implements RacConfigInfo {

  protected final UpgLogger logger;
  protected final DBSql sql;
  protected final DBLink dbLink;
  /**
   * Status of the instance when the validator was made; CLOSED when it can't be reached.
   */
  protected final DBStatus dbStatus;

  private String dbUniqueName = null;

  protected DBValidable(UpgLogger logger, ExecutionEnv env, DBLink dbLink) {
    this.logger = logger;
    this.dbLink = dbLink;
    this.sql = new DBSql(env, logger, dbLink);
    // without a SID there is no database to ask
    this.dbStatus = env.getOracleSid() == null ? DBStatus.CLOSED : getDBStatus(sql.getSql(), null);
  }

  /**
   * @param executeSql client of the database
   * @param conName    container to ask, null for the one connected to
   * @return status of the instance, CLOSED when it can't be read
   */
  protected DBStatus getDBStatus(ExecuteSql executeSql, String conName) {
    return CommonDatabase.useCustomDB(executeSql, logger).queryDbStatus(conName, dbLink).orElse(DBStatus.CLOSED);
  }

  /**
   * @return the unique name of the database, "N/A" when it can't be read
   */
  @Override
  public String getDbUniqueName() {
    if (dbUniqueName == null) {
      String result = dbStatus == DBStatus.CLOSED || dbStatus == DBStatus.STARTED ? null
          : sql.simpleQueryNoError("select db_unique_name from sys.v_$database%s;");
      dbUniqueName = result == null || result.trim().isEmpty() ? "N/A" : result.trim();
    }
    return dbUniqueName;
  }

  @Override
  public List<String> getSpfileInfo() {
    return sql.quickSQLNoError("select inst_id || '@' || value from sys.gv_$parameter%s where name='spfile';");
  }

  @Override
  public String getSpfileFromQuery() {
    return sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='spfile';");
  }

  @Override
  public List<String> getNodeInstanceInfo() {
    return sql.quickSQLNoError(String.join(" ",
        "select a.instance_name || '@' || a.host_name || '@' || nvl(b.value, 'N/A')",
        "from sys.gv_$instance%1$s a, sys.gv_$parameter%1$s b",
        "where a.inst_id = b.inst_id and b.name = 'spfile';"));
  }

  @Override
  public boolean findClusterDatabaseValue() {
    String value = sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='cluster_database';");
    return value != null && value.trim().toUpperCase(Locale.ENGLISH).equals("TRUE");
  }

  @Override
  public List<String> getASMDiskGroups() {
    return sql.quickSQLNoError(String.join(" ",
        "select distinct v.name from sys.dba_data_files%1$s ddf, sys.gv_$asm_diskgroup%1$s v",
        "where '+' || v.name = substr(ddf.file_name, 1, instr(ddf.file_name, '/') - 1);"));
  }

  /**
   * Client of the database of a validator. It puts the database link, if any, in the place the queries
   * mark with {@code %s} and, once the containers of the database are known, asks them through a client
   * that knows them.
   */
  public static final class DBSql {
    private static final int LINK_PLACES = 16;
    private final ExecutionEnv env;
    private final UpgLogger logger;
    private final String sqlLink;
    private List<Container> pdbs = Collections.emptyList();
    private ExecuteSql executeSql = null;

    DBSql(ExecutionEnv env, UpgLogger logger, DBLink dbLink) {
      this.env = env;
      this.logger = logger;
      this.sqlLink = dbLink != null ? dbLink.getSqlLink() : "";
    }

    /**
     * @return the query with the database link in each place marked {@code %s}
     */
    private String link(String query) {
      try {
        // extra arguments are ignored: enough for every place of the query
        return String.format(query, Collections.nCopies(LINK_PLACES, sqlLink).toArray());
      } catch (IllegalFormatException e) {
        return query;
      }
    }

    /**
     * @param pdbs the containers of the database, the ones following queries may name
     */
    public synchronized void morph(List<Container> pdbs) {
      this.pdbs = pdbs;
      this.executeSql = null;
    }

    /**
     * @return the client the queries go through
     */
    public synchronized ExecuteSql getSql() {
      if (executeSql == null) {
        executeSql = ExecuteSql.execNoConfig(env, logger, UpgradeUtilities.getBasicConfigFunc(pdbs));
      }
      return executeSql;
    }

    /**
     * @return the environment the client runs the tools of the home with, as shown to the user
     */
    public String env() {
      return env.toString();
    }

    public String simpleQuery(String query) throws SQLException {
      return getSql().simpleQuery(link(query));
    }

    public String simpleQuery(String conName, String query, boolean logError) throws SQLException {
      return getSql().simpleQuery(conName, link(query), logError);
    }

    public String simpleQueryNoError(String query) {
      return getSql().simpleQueryNoError(link(query));
    }

    public String simpleQueryNoError(String conName, String query) {
      return getSql().simpleQueryNoError(conName, link(query));
    }

    public List<String> quickSQL(String conName, String query) throws SQLException {
      return getSql().quickSQL(conName, link(query));
    }

    public List<String> quickSQL(String conName, String query, boolean serverOutput) throws SQLException {
      return getSql().quickSQL(conName, link(query), serverOutput);
    }

    /**
     * @return the rows of the query, none if it fails
     */
    public List<String> quickSQLNoError(String query) {
      try {
        List<String> rows = quickSQL(null, query);
        return rows != null ? rows : Collections.emptyList();
      } catch (SQLException e) {
        logger.warn(e.getMessage(), e);
        return Collections.emptyList();
      }
    }
  }
}
