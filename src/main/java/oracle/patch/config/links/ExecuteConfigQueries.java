/*
 * Runs every ConfigSql statement against each database marked for querying, as one task per
 * statement on a shared fixed thread pool. It waits up to 15 minutes for all tasks, then gathers
 * each task's SqlResult list in submission order, logs the results and adds them to the gear for
 * later links. Repeat executions, or a gear that already holds results, skip all of this.
 */
package oracle.patch.config.links;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.pojo.PatchSysParameter;

/**
 * Execute configuration queries, this will be done using threads based on the
 * number of cores available and the configured minimum thread count.
 */
public class ExecuteConfigQueries extends CLILink<PatchSettingsGear> {
  /**
   * Futures from every prefix, filled during submission and read only after the pool has
   * terminated.
   */
  private final List<Future<List<SqlResult>>> futures = new ArrayList<>();
  private final Language lang = Language.getInstance();

  @Override
  public void process(PatchSettingsGear gear) {
    UpgLogger logger = gear.getLogger();
    if(!gear.isFirstExecution() || !gear.getSqlResults().isEmpty()) {
      logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
      this.nextLink(gear);
      return;
    }

    // MIN_CONFIG_THREADS must hold an integer; a missing or unparseable value throws
    // NumberFormatException.
    int minThreadCount = Integer.parseInt(
        gear.getRawSettings().get(PatchSysParameter.MIN_CONFIG_THREADS));

    // The pool size is half the cores plus one, raised to the configured minimum: 8 cores with a
    // minimum of 4 gives max(5, 4) = 5 threads.
    ExecutorService service = Executors.newFixedThreadPool(
        Math.max(Constants.CPU_CORES / 2 + 1, minThreadCount));
    /*
     * Execute the various configuration sql statements
     */
    gear.getBuilderMap().forEach((prefix, builder) -> {
      // Databases not marked for querying are logged and get no tasks.
      if(!builder.isQueryDB()) {
        logger.info(lang.entxt("PCQ5", prefix));
        return;
      }

      ExecutionEnv env =
          gear.getEnv(prefix).orElseThrow(IllegalArgumentException::new);
      // All workers for one prefix share this ExecuteSql and the pdbs list created below.
      ExecuteSql sql = ExecuteSql.execNoConfig(env, gear.getLogger(),
          getBasicConfigFunc());
      List<String> pdbs = new ArrayList<>();
      // Submit each sql as per process
      Arrays.stream(ConfigSql.values()).forEach(
          configsql -> futures.add(
              service.submit(new SqlWorker(prefix, configsql, sql, pdbs,
                  logger))));
    });

    // Wait for the threads to be done.
    service.shutdown();

    try {
      LocalDateTime start = LocalDateTime.now();
      // After shutdown the pool takes no new tasks; awaitTermination returns false once 15 minutes
      // pass, and that fails configuration with PCQ1.
      boolean timeout = !service.awaitTermination(15, TimeUnit.MINUTES);
      logger.info(
          lang.entxt("PCQ4", start.until(LocalDateTime.now(), ChronoUnit.SECONDS)));
      if(timeout) {
        throw new ConfigurationError(lang.txt("PCQ1"));
      }
    } catch(InterruptedException e1) {
      // Restores the interrupt flag before wrapping the interrupt in a ConfigurationError.
      Thread.currentThread().interrupt();
      throw new ConfigurationError(lang.txt("PCQ2"), e1);
    }

    // Get the results from all futures
    List<SqlResult> results = new ArrayList<>();
    for(Future<List<SqlResult>> future : futures) {
      try {
        // A task that ended with an exception fails configuration with its cause.
        results.addAll(future.get());
      } catch(InterruptedException e) {
        // Manage the interrupt and break out of the cycle
        Thread.currentThread().interrupt();
        throw new ConfigurationError(lang.txt("PCQ2"), e);
      } catch(ExecutionException e) {
        throw new ConfigurationError(e.getMessage(), e.getCause());
      }
    }

    results.forEach(result -> logger.info(result.toString()));

    // Add the SQL results to the gear.
    gear.addSqlResults(results);
    this.nextLink(gear);
  }

  /**
   * @return a new function that produces basic settings
   */
  private static Function<ExecutionEnv, CommonConfig> getBasicConfigFunc() {
    // Builds a minimal CDB config straight from the environment, using N/A for any base, TNS or
    // LDAP folder the environment does not define.
    return env -> {
      return new PatchConfigBuilder().sid(env.getOracleSid())
          .sourceHome(env.getOracleHome())
          .sourceBase(env.getOracleBase().orElse("N/A"))
          .sourceTnsAdminDir(env.getTNSAdmin().orElse("N/A"))
          .sourceLdapAdminDir(env.getLDAPAdmin().orElse("N/A")).cdb(true)
          .setConfigProcessing().build();
    };
  }
}
