/*
 * Builds and runs a query against the encryption wallet view and chooses the single keystore row
 * that represents a database or container. The selected columns depend on the database version,
 * and the version comes from the configuration or from a database link. Each returned row is
 * parsed into KeyStoreDetails. Only PRIMARY or SINGLE rows are kept, and the best of these is
 * picked with KeyStoreDetailsComparator.
 */
package oracle.commonx.utils.wallet;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;

public class KeyStoreUtils {

  private static final Language lang = Language.getInstance();

  private KeyStoreUtils() {
  }

  public static KeyStoreDetails getKeyStoreDetailsForDb(ExecuteSql sql, UpgLogger logger) throws SQLException {
    // A null container name and no link mean a non-CDB or whole-database query, and no CDB root
    // directory is looked up.
    return getKeyStoreDetailsForPdb(sql, null, logger, null);
  }

  /**
   * Get KeyStore details for a PDB.
   *
   * @param conName   if null it is a nonCDB
   */
  public static KeyStoreDetails getKeyStoreDetailsForPdb(ExecuteSql sql, String conName, UpgLogger logger,
      DBLinkWithVersion link) throws SQLException {
    CommonConfig uc = sql.getConfig();
    final ExecutionEnv.SelectDB selectDb = sql.getEnv().getSelectDB();
    // when querying through a dblink, the version comes from the link
    final DBLink dbLink = link != null ? link.getDbLink() : null;
    final String version;
    if (dbLink == null) {
      // Without a link, the configured target or source version is used, depending on which
      // database the environment selects.
      String tempVersion = selectDb == ExecutionEnv.SelectDB.TARGET_CDB ? uc.getTargetVersion() : uc.getSourceVersion();
      version = tempVersion;
    } else {
      version = link.getDbVersion();
    }
    logger.info(lang.entxt("LOG_ONE_VALUE", version));
    final String walletTypeCol = Utilities.cmpVersions(version, Version.V121) >= 0 ? "wallet_type" : "''";
    final String walletOrderCol = Utilities.cmpVersions(version, Version.V121) >= 0 ? "wallet_order" :
        "'SINGLE'";
    // Before 19, keystore_mode is replaced by the literal 'NONE' for a non-CDB, or 'UNITED' when a
    // container name is given.
    final String defaultMode = conName == null ? "NONE" : "UNITED";
    final String keystoreModeCol = Utilities.cmpVersions(version, Version.V19) >= 0 ? "keystore_mode" :
        String.format("'%s'", defaultMode);
    final String viewName = dbLink != null ? String.format("v$encryption_wallet@%s", dbLink.getName()) :
        "sys.v$encryption_wallet";
    final String cdbRootDir;
    String predicate;
    // A non-CDB that is not the selected target CDB needs no container filter and has no root
    // directory.
    if (!uc.isCdb() && selectDb != ExecutionEnv.SelectDB.TARGET_CDB) {
      predicate = "";
      cdbRootDir = null;
    } else {
      if (dbLink != null) {
        predicate = "";
      } else if (Utilities.cmpVersions(version, Version.V122) >= 0) {
        // From 12.2 onward, only the current container's row is read. Earlier versions also accept
        // rows with con_id 0.
        predicate = "where con_id = sys_context('userenv', 'con_id')";
      } else {
        predicate = "where con_id = sys_context('userenv', 'con_id') or con_id = 0";
      }
      // For a named PDB, the root container's wrl_parameter is fetched so that KeyStoreDetails can
      // use it when the PDB row has a blank directory.
      cdbRootDir =
          conName == null ? null : sql.simpleQueryNoError("CDB$ROOT", String.format("select wrl_parameter from " + "%s %s;", viewName, predicate));
    }
    // The field order (location, type, status, wallet type, mode, order) must match the order in
    // which the KeyStoreDetails constructor reads parts 0 to 5.
    final String ksQuery = String.format(String.join(" ", 
        "select wrl_parameter || '#' ||",
        "       wrl_type || '#' ||",
        "       status || '#' ||", 
        "       %s || '#' ||", 
        "       %s || '#' ||", 
        "       %s", 
        "from %s", 
        "%s;"),
        walletTypeCol, keystoreModeCol, walletOrderCol, viewName, predicate);
    // read the keystore details
    return getKsDetailsFromQuery(conName, ksQuery, sql, version, cdbRootDir, logger);
  }

  static KeyStoreDetails getKsDetailsFromQuery(String conName, String ksQuery, ExecuteSql sql, String version,
      String cdbRootDir, UpgLogger logger) throws SQLException {
    logger.info(lang.entxt("KS_QUERY", ksQuery));
    List<String> queryResult = sql.quickSQL(conName, ksQuery, false);
    // An empty result is reported as SQLException. A malformed row instead surfaces as the
    // constructor's IllegalStateException.
    if (queryResult == null || queryResult.isEmpty()) {
      throw new SQLException(lang.txt("KS_QUERY_RESULTS_INVALID"));
    }
    queryResult.forEach(row -> logger.info(lang.entxt("LOG_ONE_VALUE", row)));
    List<KeyStoreDetails> rowDetails =
        queryResult.stream()
            .map(row -> new KeyStoreDetails(sql.getEnv(), row, logger, version, conName, cdbRootDir))
            .peek(details -> logger.info(lang.entxt("KS_DETAILS", details)))
            .collect(Collectors.toList());
    // Secondary rows are dropped. Stream sorting is stable here, so rows the comparator treats as
    // equal keep the order the query returned them in.
    List<KeyStoreDetails> primaryRows =
        rowDetails.stream()
            .filter(ks -> ks.getWalletOrder() == WalletOrder.PRIMARY || ks.getWalletOrder() == WalletOrder.SINGLE)
            .sorted(new KeyStoreDetailsComparator())
            .collect(Collectors.toList());
    // A result containing only non-primary rows is rejected the same way as an empty one.
    if (primaryRows.isEmpty()) {
      throw new SQLException(lang.txt("KS_QUERY_RESULTS_INVALID"));
    }
    logger.info(lang.entxt("LOG_ONE_VALUE", primaryRows.size()));
    KeyStoreDetails primaryRow = primaryRows.get(0);
    logger.info(lang.entxt("LOG_ONE_VALUE", primaryRow));
    return primaryRow;
  }
}
