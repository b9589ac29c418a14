package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class DatapatchRu {
  private final Language lang = Language.getInstance();

  private final UpgradeSettings settings = UpgradeSettings.getInstance();

  private final UpgradeConfig upgCfg;

  private final UpgLogger logger;

  private final Stage stage;

  private final boolean isRuRestore;

  public DatapatchRu(UpgradeConfig upgCfg, UpgLogger logger, Stage stage) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.stage = stage;
    isRuRestore = (this.stage == Stage.GRPRESTORE && this.upgCfg.isRunRu() && !this.upgCfg.isRestoration());
  }

  /**
   * Get if the RU is being rolled back
   * @return true if rolling back, otherwise false
   */
  public boolean isRuRestore() {
    return isRuRestore;
  }

  /**
   * Get the pfile
   * @return String path + pfile name
   */
  protected String getPFile(String duringUpgradePfile) {
    logger.info(lang.entxt("START"));
    String returnPfile;

    if (isRuRestore) {
      returnPfile = PFileLocation.getBeforePFileLocation(upgCfg);
    } else {
      returnPfile = duringUpgradePfile;
    }
    logger.info(lang.entxt("END") + " " + returnPfile);
    return returnPfile;
  }
  /**
   * Used to determine if running from source or target 
   * @return ExecuteSql
   */
  protected ExecuteSql getExecuteSql() {
    logger.info(lang.entxt("START"));
    ExecuteSql executeSql;
    if (isRuRestore) {
      executeSql = ExecuteSql.execFromSource(logger, upgCfg);
    } else {
      executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
    }

    logger.info(lang.entxt("END"));
    return executeSql;
  }
  /**
   * Used to determine if running from source or target 
   * @return ExecuteProcess
   */
  public ExecuteProcess getExecuteProcess() {
    logger.info(lang.entxt("START"));
    ExecuteProcess executeProcess;
    if (isRuRestore) {
      executeProcess = new ExecuteProcess(ExecutionEnv.getSourceEnv(upgCfg), logger);
    } else {
      executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);
    }
    logger.info(lang.entxt("END"));

    return executeProcess;
  }
  /**
   * Used to determine which log file to use when RU is rollback and when patch is being applied.
   * @return log file prefix
   */
  protected String getPrefix() {
    logger.info(lang.entxt("START"));
    String preFix;
    if (upgCfg.isRunRu()) {
      if (isRuRestore) {
        preFix = "rollback"; // When RU is being rollback
      } else {
        preFix = "apply"; // When RU is being applied
      }
    } else {
      preFix = "";
    }
    logger.info(lang.entxt("END"));
    return preFix;
  }
  /**
   * Used to set up the database to use (source or target) 
   * @return {@link Database}
   */
  public Database getDatabase() {
    logger.info(lang.entxt("START"));
    Database database;
    if (isRuRestore) {
      database = Database.useSource(logger, upgCfg, Stage.GRPRESTORE.toString());
    } else {
      database = Database.useTarget(logger, upgCfg, Stage.GRPRESTORE.toString());
    }
    logger.info(lang.entxt("END"));
    return database;
  }
  /**
   * Used to set up the database object to use 
   * @return {@link Database}
   */
  public Database getTargetDatabase() {
    logger.info(lang.entxt("START"));
    Database database = Database.useTarget(logger, upgCfg, Stage.GRPRESTORE.toString());
    logger.info(lang.entxt("END"));
    return database;
  }

  protected String getOraHome() {
    logger.info(lang.entxt("START"));
    String oraHome;
    // When RU is being rollback, use source home otherwise use target home
    if (isRuRestore) {
      oraHome = upgCfg.getSourceHome();
    } else {
      oraHome = upgCfg.getTargetHome();
    }
    logger.info(lang.entxt("END"));
    return oraHome;
  }

  protected String getOraVersion() {
    logger.info(lang.entxt("START"));
    String oraVersion;

    // When RU is being rollback, use source version otherwise
    // use target version
    if (isRuRestore) {
      oraVersion = upgCfg.getSourceVersion();
    } else {
      oraVersion = upgCfg.getTargetVersion();
    }
    logger.info(lang.entxt("END"));
    return oraVersion;
  }

}
