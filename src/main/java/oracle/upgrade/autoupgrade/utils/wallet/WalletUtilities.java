package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Paths;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Finds where the software keystore (wallet) of a database lives for a given home.
 */
public class WalletUtilities
{
  private final Language lang = Language.getInstance();
  private final CommonConfig config;
  private final UpgLogger logger;

  public WalletUtilities(final CommonConfig config, final UpgLogger logger)
  {
    this.config = config;
    this.logger = logger;
  }

  /**
   * The wallet directory named in the sqlnet.ora file the environment reads (ENCRYPTION_WALLET_LOCATION,
   * else WALLET_LOCATION), with its environment variables replaced. Without such an entry, the default
   * location: ORACLE_BASE/admin/DB_UNIQUE_NAME/wallet, or ORACLE_HOME/admin/DB_UNIQUE_NAME/wallet when
   * no ORACLE_BASE is set.
   *
   * @param env environment of the home
   * @return the wallet directory
   */
  public String getWalletLocation(final ExecutionEnv env)
  {
    final SqlNetFile sqlNetFile = SqlNetFile.getNewInstance(env, logger);
    SqlnetParam walletParameter = null;
    if (sqlNetFile.getDefinition(SqlnetParam.ENCRYPTION_WALLET_LOCATION) != null) {
      walletParameter = SqlnetParam.ENCRYPTION_WALLET_LOCATION;
    } else if (sqlNetFile.getDefinition(SqlnetParam.WALLET_LOCATION) != null) {
      walletParameter = SqlnetParam.WALLET_LOCATION;
    }
    String location = walletParameter == null ? null
        : sqlNetFile.getPropertyValueWithReplacement(env, walletParameter, SqlNetFile.DIRECTORY_PROPERTY);
    if (location == null || location.trim().isEmpty()) {
      final String base = env.getOracleBase().filter(s -> !s.trim().isEmpty()).orElse(env.getOracleHome());
      location = Paths.get(base, "admin", config.getDbUniqueName(), "wallet").toString();
    }
    logger.info(lang.entxt("WALLET_SQLNET_LOCATION", sqlNetFile.toString(), location));
    return location;
  }
}
