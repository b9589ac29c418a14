/*
 * Static entry points that delete, create, start and stop the Windows service for a database. Each
 * one packs the database, config, logger and job id into a DispatcherHelper and passes it, with
 * isRestore, to the matching DispatcherHelperEngine method. None of them sets a stage, so the
 * helper's stage stays null.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private DispUtils() {
    }

    public static void deleteWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId, boolean isRestore) throws CommonException {
        DispatcherHelperEngine.deleteService(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build(), isRestore);
    }

    /**
     * Goes through createServiceUpgradeMode, so the service is created in that engine method's
     * upgrade mode.
     */
    public static void createWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId, boolean isRestore) throws CommonException {
        DispatcherHelperEngine.createServiceUpgradeMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build(), isRestore);
    }

    /**
     * Starts the service through startServiceSource, the engine's source-side start.
     */
    public static void startWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId, boolean isRestore) throws CommonException {
        DispatcherHelperEngine.startServiceSource(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build(), isRestore);
    }

    /**
     * Unlike the other three methods it declares AutoUpgException, the exception the upgrade-mode
     * stop path throws.
     */
    public static void stopWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId, boolean isRestore) throws AutoUpgException {
        DispatcherHelperEngine.stopServiceSourceUpgMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build(), isRestore);
    }
}
