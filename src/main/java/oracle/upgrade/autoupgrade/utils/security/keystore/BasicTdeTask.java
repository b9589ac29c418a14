package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Reads the TDE state of one container of a source database, or of the root of a target CDB:
 * whether the database is open, its keystore as V$ENCRYPTION_WALLET shows it, whether it holds
 * encrypted data, whether TDE keys were ever set, and the WALLET_ROOT directory with its
 * external store for the keystore password.
 */
class BasicTdeTask implements Callable<BasicTdeInfo> {

    private static final String ENCRYPTED_DATA_QUERY = String.join(" ",
            "select (select count(*) from sys.v$encrypted_tablespaces)",
            "+ (select count(*) from sys.dba_encrypted_columns) from sys.dual;");
    private static final String KEYS_QUERY = "select count(*) from sys.v$encryption_keys;";
    private static final String WALLET_ROOT_QUERY = "select value from sys.v$parameter where name = 'wallet_root';";

    private final Language lang = Language.getInstance();
    private final String sid;
    private final Container container;
    private final ExecuteSql sql;
    private final UpgLogger logger;

    private BasicTdeTask(final String sid, final Container container, final ExecuteSql sql, final UpgLogger logger) {
        this.sid = sid;
        this.container = container;
        this.sql = sql;
        this.logger = logger;
    }

    /**
     * @param uc        configuration of the source database
     * @param container the container to read
     * @param logger    to use for logging
     * @return the task reading the container from the source home
     */
    static BasicTdeTask analyzeSource(final CommonConfig uc, final Container container, final UpgLogger logger) {
        return new BasicTdeTask(uc.getSid(), container, ExecuteSql.execFromSource(logger, uc), logger);
    }

    /**
     * @param configs configurations of the databases going into the same target CDB
     * @param logger  to use for logging
     * @return the task reading the root of the target CDB
     */
    static BasicTdeTask analyzeTargetCDB(final List<CommonConfig> configs, final UpgLogger logger) {
        final CommonConfig uc = configs.get(0);
        return new BasicTdeTask(uc.getTargetCdb(), Constants.CDBROOT_CONTAINER,
                ExecuteSql.execFromTargetCDB(logger, uc), logger);
    }

    @Override
    public BasicTdeInfo call() {
        logger.info(lang.entxt("START"));
        final String pdbName = TDEUtils.getPdbNameFromContainerOrNull(container);
        final CommonDatabase<?> db = CommonDatabase.useCustomDB(sql, logger);
        // The root of a target CDB is asked directly: the configuration may be a non-CDB's
        final DBStatus dbStatus = (sql.getEnv().getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB
                ? db.queryDbStatus("CDB$ROOT") : db.queryDbStatus()).orElse(DBStatus.CLOSED);
        logger.info(lang.entxt("LOG_TWO_VALUES", sid, dbStatus));
        if (!dbStatus.isOpen()) {
            return BasicTdeInfo.failedInstance(sid, container, null, dbStatus);
        }
        final KeyStoreDetails details;
        try {
            details = KeyStoreUtils.getKeyStoreDetailsForPdb(sql, pdbName, logger, null);
        } catch (SQLException | RuntimeException e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            return BasicTdeInfo.failedInstance(sid, container, null, dbStatus);
        }

        final Optional<Long> encryptedData = count(pdbName, ENCRYPTED_DATA_QUERY);
        final Optional<Long> keys = count(pdbName, KEYS_QUERY);
        final boolean hasTde = encryptedData.map(n -> n > 0).orElse(false) || keys.map(n -> n > 0).orElse(false);
        final TdeInitialized tdeInitialized = keys.map(n -> n > 0 ? TdeInitialized.YES : TdeInitialized.NO)
                .orElse(TdeInitialized.UNKNOWN);

        final String walletRoot = sql.simpleQueryNoError(pdbName, WALLET_ROOT_QUERY);
        AnyFile walletRootDir = null;
        AnyFile extKeystoreDir = null;
        if (walletRoot != null && !walletRoot.trim().isEmpty()) {
            walletRootDir = AnyFile.newFile(Paths.get(walletRoot.trim()), sql.getEnv(), logger);
            if (AnyFile.exists(walletRootDir.resolve(AbstractPasswordInfo.SEPS_DIR))) {
                extKeystoreDir = walletRootDir;
            }
        }

        final BasicTdeInfo info = BasicTdeInfo.newInstance(sid, container, dbStatus, details, hasTde,
                tdeInitialized, walletRootDir, extKeystoreDir);
        logger.info(lang.entxt("LOG_ONE_VALUE", info.toString()));
        logger.info(lang.entxt("END"));
        return info;
    }

    /**
     * @param conName container to query, null for the database or the root
     * @param query   a query returning one number
     * @return the number, empty when the query failed
     */
    private Optional<Long> count(final String conName, final String query) {
        final String result = sql.simpleQueryNoError(conName, query);
        if (result == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(result.trim()));
        } catch (NumberFormatException e) {
            logger.info(lang.entxt("LOG_TWO_VALUES", query, result));
            return Optional.empty();
        }
    }
}
