package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM129;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.collect.AppCon;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * Common database helper functions
 */
public class DBUtils {

    /** The language resource */
    private final static Language lang = Language.getInstance();

    /**
     * Default constructor
     */
    private DBUtils() {
    }

    /**
     * opens all PDBs for an upgrade
     */
    public static <STAGE extends Enum<STAGE>> void openPDBsForUpgrade(final CommonConfig config,
                                                                      final STAGE stage, final UpgLogger logger) {
        final CommonDatabase<?> database = createDBInstance(config, logger, stage);
        config.getPdbList().forEach(container -> database.dbOpenPdbForUpgrade(container.getName()));
    }

    /**
     * opens all PDBs in read/write mode
     */
    public static <STAGE extends Enum<STAGE>> void openPDBsInRWMode(final CommonConfig config,
                                                                    final STAGE stage, final UpgLogger logger) throws COM129 {
        openPDBsInRWMode(Constants.CDBROOT_CONTAINER, config, stage, logger);
    }

    /**
     * opens all PDBs (or Application RootClone) in read/write mode
     */
    public static <STAGE extends Enum<STAGE>> void openPDBsInRWMode(final Container container,
                                                                    final CommonConfig config,
                                                                    final STAGE stage, final UpgLogger logger) throws COM129 {
        if (container.getName().equals("CDB$ROOT")) {
            openPDBs(config, stage, logger, true, null);
            return;
        }
        AppUtils.buildAppConModel(container, config)
                .ifPresent((AppCon appcon) -> {
                    logger.info(lang.entxt("FTB_M4", appcon));
                    openAppPdbs(appcon, config, stage, logger, true, createDBInstance(config, logger, stage));
                });
    }

    /**
     * opens all PDBs to their final open modes.
     */
    public static <STAGE extends Enum<STAGE>> void openPDBsInFinalMode(final CommonConfig config,
                                                                       final STAGE stage, final UpgLogger logger) throws COM129 {
        openPDBsInFinalMode(config, stage, logger, null);
    }

    /**
     * opens all PDBs to their final open modes.
     */
    public static <STAGE extends Enum<STAGE>> void openPDBsInFinalMode(final CommonConfig config,
                                                                       final STAGE stage, final UpgLogger logger, final CommonDatabase<?> db) throws COM129 {
        openPDBs(config, stage, logger, false, db);
    }

    /**
     * Clears the restricted mode from PDBs.
     *
     * @param <STAGE> The stage enumeration type
     * @param config  The configuration
     * @param stage   The stage to use to determine if this is a source or target session
     * @param logger  The logger to be used by both the database utility and executor
     * @throws SQLException In case of issues opening or closing PDBs
     */
    public static <STAGE extends Enum<STAGE>> void clearRestrictedModeFromPDBs(final CommonConfig config,
                                                                               final STAGE stage, final UpgLogger logger) throws SQLException {
        logger.info(lang.entxt("START"));

        if (config.isPatchingInNormalMode()) {
            logger.info(lang.entxt("CE_M8"));
            return;
        }

        final ExecuteSql sql = ExecuteSql.smartExec(logger, config, stage);
        final String magicSql = "alter system disable restricted session;";
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);

        config.getPdbNamesList(stage).parallelStream().forEach((String conName) -> {
            try {
                sql.simpleQuery(conName, magicSql);
            } catch (SQLException err) {
                logger.errorBoth(err.getMessage(), err);
                atomicBoolean.set(true);
            }
        });
        if (atomicBoolean.get()) {
            throw new SQLException();
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Clears the restricted mode from one PDB.
     *
     * @param <STAGE> The stage enumeration type
     * @param config  The configuration
     * @param stage   The stage to use to determine if this is a source or target session
     * @param logger  The logger to be used by both the database utility and executor
     * @throws SQLException In case of issues opening or closing PDBs
     */
    public static <STAGE extends Enum<STAGE>> void clearRestrictedModeFromPDB(final CommonConfig config,
                                                                              final String conName,
                                                                              final STAGE stage,
                                                                              final UpgLogger logger) throws SQLException {
        logger.info(lang.entxt("START"));

        if (config.isPatchingInNormalMode()) {
            logger.info(lang.entxt("CE_M8"));
            return;
        }

        final ExecuteSql sql = ExecuteSql.smartExec(logger, config, stage);
        final String magicSql = "alter system disable restricted session;";
        sql.simpleQuery(conName, magicSql);
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Opens PDBs to the desired open mode. PDB$SEED is opened in read only state unless read/write is forced.
     *
     * @param <STAGE>         The stage enumeration type
     * @param config          The configuration
     * @param stage           The stage to use to determine if this is a source or target session
     * @param logger          The logger to be used by both the database utility and executor
     * @param dbToUse         The remote database to be used, if left empty a fresh instance will be created
     * @param forceReadWrite  a flag if this is a read/write operation
     * @throws COM129 In case of issues opening or closing PDBs
     */
    private static <STAGE extends Enum<STAGE>> void openPDBs(final CommonConfig config,
                                                             final STAGE stage, final UpgLogger logger,
                                                             final boolean forceReadWrite, final CommonDatabase<?> dbToUse) throws COM129 {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("FTB_M1", config.getSid(), stage.name()));
        final CommonDatabase<?> db = (dbToUse != null) ? dbToUse : createDBInstance(config, logger, stage);

        for (final String conName : AppUtils.getNonApplicationPBDsList(config, stage)) {
            try {
                final DBOpenMode desiredOpenMode = (forceReadWrite || !conName.equalsIgnoreCase("PDB$SEED")) ?
                        DBOpenMode.READ_WRITE : DBOpenMode.READ_ONLY;

                final DBOpenMode currentOpenMode = db.queryDbOpenMode(conName)
                        .orElseThrow(SQLException::new); // In case could not fetch the open mode
                if (config.isPatchingInNormalMode() && !db.isPdbInRestrictedMode(conName)
                        && !conName.equalsIgnoreCase("PDB$SEED") && currentOpenMode == desiredOpenMode) {
                    logger.info(lang.entxt("PATCH_NOT_CLOSE", conName));
                } else if (currentOpenMode != desiredOpenMode || pdbBounceRequired(conName, config, logger, stage)) {
                    db.dbOpenPDB(desiredOpenMode, conName);
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }

        for (final AppCon appCon : AppUtils.buildAppConModels(config)) {
            openAppPdbs(appCon, config, stage, logger, forceReadWrite, db);
        }

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Open application container PDBs.
     *
     * @param <STAGE>        The stage enumeration type
     * @param appCon         The appcon of the PDB
     * @param config         The configuration
     * @param stage          The stage to use to determine if this is a source or target session
     * @param logger         The logger to be used by both the database utility and executor
     * @param forceReadWrite a flag if this is a read/write operation
     * @param db             The database utility to be used
     */
    private static <STAGE extends Enum<STAGE>> void openAppPdbs(final AppCon appCon,
                                                                final CommonConfig config, final STAGE stage,
                                                                final UpgLogger logger, final boolean forceReadWrite, final CommonDatabase<?> db) {
        logger.info(lang.entxt("START"));
        // open App Root Container
        openContainer(db, appCon.getAppRoot(), DBOpenMode.READ_WRITE, config, stage, logger);

        // Open AppPDB RootClones. These differ in the open mode
        for (final Container container : appCon.getAppPdbRootClones()) {
            openContainer(db, container,
                    forceReadWrite ? DBOpenMode.READ_WRITE : DBOpenMode.READ_ONLY, config, stage, logger);
        }

        // Open AppPDBs in READ_WRITE
        for (final Container container : appCon.getAppPdbs()) {
            openContainer(db, container, DBOpenMode.READ_WRITE, config, stage, logger);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Open the given container as the given open mode.
     *
     * @param <STAGE>   The stage enumeration type
     * @param db        The database utility
     * @param container The container to open
     * @param openMode  The open mode to be used
     * @param config    The configuration
     * @param stage     The stage to use to determine if this is a source or target session
     * @param logger    The logger to be used by both the database utility and executor
     */
    public static <STAGE extends Enum<STAGE>> void openContainer(final CommonDatabase<?> db,
                                                                 final Container container, final DBOpenMode openMode,
                                                                 final CommonConfig config, final STAGE stage,
                                                                 final UpgLogger logger) {
        logger.info(lang.entxt("START"));
        final String conName = config.getPdbNameFunction(stage).apply(container);
        logger.info(lang.entxt("FTB_M2", conName, openMode.getColumnVal()));

        try {
            final DBOpenMode currentOpenMode = db.queryDbOpenMode(conName)
                    .orElseThrow(SQLException::new); // In case could not fetch the open mode
            if (currentOpenMode != openMode || pdbBounceRequired(conName, config, logger, stage)) {
                db.dbOpenPDB(openMode, conName);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Creates a new database instance for the given stage.
     */
    private static <STAGE extends Enum<STAGE>> CommonDatabase<?> createDBInstance(final CommonConfig config,
                                                                                  final UpgLogger logger,
                                                                                  final STAGE stage) {
        return CommonDatabase.useSmartDB(config, stage, logger);
    }

    /**
     * Checks if PDB needs to be bounced.
     *
     * @param <STAGE> The stage enumeration type
     * @param conName The current container name
     * @param config  The configuration
     * @param logger  The logger to be used by both the database utility and executor
     * @param stage   The stage to use to determine if this is a source or target session
     * @return True if bounce is required otherwise false
     */
    private static <STAGE extends Enum<STAGE>> boolean pdbBounceRequired(final String conName,
                                                                         final CommonConfig config,
                                                                         final UpgLogger logger, final STAGE stage) {
        if (stage.name().equals("POSTUPGRADE") || stage.name().equals("NONCDBTOPDB")) {
            // check PDB login mode:
            final DBLoginStatus dbLoginStatus = createDBInstance(config, logger, stage).getLoginMode(conName);

            if (dbLoginStatus == DBLoginStatus.RESTRICTED) {
                return true;
            } else if (!config.getCommonWorkOption().isInPlaceUpgrade()) {
                final ExecuteSql sql = ExecuteSql.execFromTargetCDB(logger, config);
                String queryResult = sql.simpleQueryNoError(
                        String.format("select count(*) from gv$pdbs where name = '%s' and open_mode = 'MOUNTED';",
                                conName));
                int closedPdbCount = queryResult != null ? Integer.parseInt(queryResult) : 0;
                logger.info(lang.entxt("FTB_M3", conName, closedPdbCount));
                return closedPdbCount > 0;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Opens the given PDB to its final open mode. PDB$SEED is always opened in read only state.
     *
     * @param <STAGE> The stage enumeration type
     * @param conName The current container name
     * @param config  The configuration
     * @param stage   The stage to use to determine if this is a source or target session
     * @param logger  The logger to be used by both the database utility and executor
     */
    public static <STAGE extends Enum<STAGE>> void openPDBInFinalMode(final String conName,
                                                                      final CommonConfig config,
                                                                      final STAGE stage, final UpgLogger logger) {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("FTB_M5", config.getSid(), stage.name(), conName));

        final CommonDatabase<?> db = createDBInstance(config, logger, stage);
        try {
            final DBOpenMode desiredOpenMode;
            if (conName.equalsIgnoreCase("PDB$SEED")){
                desiredOpenMode = DBOpenMode.READ_ONLY;
            }
            else{ desiredOpenMode = DBOpenMode.READ_WRITE;
            }

            final DBOpenMode currentOpenMode = db.queryDbOpenMode(conName)
                    .orElseThrow(SQLException::new); // In case could not fetch the open mode

            if (currentOpenMode != desiredOpenMode || pdbBounceRequired(conName, config, logger, stage)){
                db.dbOpenPDB(desiredOpenMode, conName);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

}
