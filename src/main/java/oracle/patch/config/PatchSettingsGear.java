package oracle.patch.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonGear;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.links.ConfigSql;
import oracle.patch.config.links.SqlResult;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchSysParameter;

/**
 * The gear of the patch utility: it carries the state built by the links of the patch utility's
 * start (see {@code AutoPatchMain.getLinks()}) from one link to the next, until the settings are made.
 *
 * Besides the state common to both utilities, it holds per prefix of the configuration file what
 * the user gave ({@link AutoPatchPrefixInfo}), the environment to reach the source database and
 * the results of the configuration queries ({@link ConfigSql}) run against it.
 */
public class PatchSettingsGear extends CommonGear<PatchConfig, PatchSysParameter, PatchConfigBuilder, PatchJob> {

  /**
   * true when the run only tests the configuration: the console ignores the commands and no job
   * validation is run
   */
  private final boolean configTest;

  /**
   * What the configuration file gives for each prefix
   */
  private final Map<String, AutoPatchPrefixInfo> prefixInfoMap = new ConcurrentHashMap<>();

  /**
   * Results of the configuration queries of all the prefixes
   */
  private final List<SqlResult> sqlResults = Collections.synchronizedList(new ArrayList<>());

  public PatchSettingsGear() {
    this(false);
  }

  /**
   * @param configTest true to only test the configuration
   */
  public PatchSettingsGear(boolean configTest) {
    super(PatchConfigParameters.class, PatchSysParameter.values());
    this.configTest = configTest;
  }

  public boolean isConfigTest() {
    return configTest;
  }

  /**
   * Gets what the configuration file gives for a prefix. A prefix never recorded is taken as one
   * with both the SID and the source home set.
   *
   * @param prefix the prefix of the configuration file
   * @return the prefix details
   */
  public AutoPatchPrefixInfo getPrefixInfo(String prefix) {
    return prefixInfoMap.computeIfAbsent(prefix, p -> new AutoPatchPrefixInfo());
  }

  /**
   * Records whether the configuration file gives the SID and the source home of a prefix.
   *
   * @param prefix        the prefix of the configuration file
   * @param sidSet        true when the SID is given
   * @param sourceHomeSet true when the source home is given
   */
  public void setPrefixInfo(String prefix, boolean sidSet, boolean sourceHomeSet) {
    getPrefixInfo(prefix).setSidSet(sidSet).setSourceHomeSet(sourceHomeSet);
  }

  /**
   * Records the environment to reach the source database of a prefix.
   *
   * @param prefix the prefix of the configuration file
   * @param env    the environment of the source database
   */
  public void addEnv(String prefix, ExecutionEnv env) {
    getPrefixInfo(prefix).setEnv(Objects.requireNonNull(env));
  }

  /**
   * @param prefix the prefix of the configuration file
   * @return the environment to reach the source database, empty when the prefix has no source home
   */
  public Optional<ExecutionEnv> getEnv(String prefix) {
    return Optional.ofNullable(getPrefixInfo(prefix).getEnv());
  }

  /**
   * @return the results of the configuration queries run so far
   */
  public List<SqlResult> getSqlResults() {
    return sqlResults;
  }

  public void addSqlResults(List<SqlResult> results) {
    sqlResults.addAll(results);
  }

  private Optional<SqlResult> findSqlResult(ConfigSql configSql, String prefix, String pdb) {
    synchronized (sqlResults) {
      return sqlResults.stream()
              .filter(result -> result.getConfigSql() == configSql)
              .filter(result -> Objects.equals(result.getPrefix(), prefix))
              .filter(result -> pdb == null ? result.getPdb() == null : pdb.equalsIgnoreCase(result.getPdb()))
              .findFirst();
    }
  }

  /**
   * Gets the rows a configuration query returned.
   *
   * @param configSql the query
   * @param prefix    the prefix of the database queried
   * @param pdb       the container queried, null for the instance
   * @return the rows, empty when the query was not run or failed
   */
  public Optional<List<String>> getSqlResult(ConfigSql configSql, String prefix, String pdb) {
    return findSqlResult(configSql, prefix, pdb)
            .filter(result -> result.getException() == null)
            .map(SqlResult::getResult);
  }

  /**
   * Gets the error a configuration query ended with.
   *
   * @param configSql the query
   * @param prefix    the prefix of the database queried
   * @param pdb       the container queried, null for the instance
   * @return the error, empty when the query was not run or succeeded
   */
  public Optional<Exception> getSqlResultError(ConfigSql configSql, String prefix, String pdb) {
    return findSqlResult(configSql, prefix, pdb).map(SqlResult::getException);
  }

  /**
   * Gets the single value a configuration query returned: its first row, trimmed.
   *
   * @param configSql the query
   * @param prefix    the prefix of the database queried
   * @param pdb       the container queried, null for the instance
   * @return the value, empty when the query was not run, failed or returned no row
   */
  public Optional<String> getBasicResult(ConfigSql configSql, String prefix, String pdb) {
    return getSqlResult(configSql, prefix, pdb)
            .flatMap(rows -> rows.stream().filter(Objects::nonNull).map(String::trim).filter(row -> !row.isEmpty()).findFirst());
  }

  /**
   * Gets the single yes/no value a configuration query returned (YES or TRUE for yes).
   *
   * @param configSql the query
   * @param prefix    the prefix of the database queried
   * @param pdb       the container queried, null for the instance
   * @return the value, empty when the query was not run, failed or returned no row
   */
  public Optional<Boolean> getBasicResultBoolean(ConfigSql configSql, String prefix, String pdb) {
    return getBasicResult(configSql, prefix, pdb)
            .map(value -> value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("TRUE"));
  }
}
