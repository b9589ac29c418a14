package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownDisableStartRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownRACServices;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Entry points for the cluster (RAC) work of the drain and system updates stages
 */
public final class RACStatic {

    private static final Language lang = Language.getInstance();

    /**
     * Matches a cluster_database entry, with or without an instance prefix
     */
    private static final Pattern CLUSTER_DATABASE = Pattern.compile("^\\s*([^.#=\\s]+\\.)?cluster_database\\s*=.*$",
            Pattern.CASE_INSENSITIVE);

    private RACStatic() {
    }

    /**
     * The upgrade runs on one instance: the during upgrade pfile gets cluster_database=FALSE
     *
     * @param uc     configuration of the job
     * @param logger logger
     * @throws AutoUpgException if the pfile cannot be changed
     */
    public static void pfileHandler(UpgradeConfig uc, UpgLogger logger) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        final Path duringPfile = PFileLocation.getDuringPFile(uc);
        try {
            final List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(duringPfile, StandardCharsets.UTF_8)) {
                if (!CLUSTER_DATABASE.matcher(line).matches()) {
                    lines.add(line);
                }
            }
            lines.add("*.cluster_database=FALSE");
            Files.write(duringPfile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UPG0600(e, e.getLocalizedMessage());
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Stops the cluster services of the source database
     *
     * @param dispatcherHelper job and database to work on
     * @throws AutoUpgException if srvctl fails
     */
    public static void shutdownRACServices(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownRACServices(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * Stops and disables the source cluster database, then restarts the current node
     *
     * @param dispatcherHelper job and database to work on
     * @throws AutoUpgException if srvctl fails
     */
    public static void manageRACInSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * Registers and starts the cluster database from the target home
     *
     * @param dispatcherHelper job and database to work on
     * @throws AutoUpgException if srvctl fails
     */
    public static void manageRACInTarget(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartupRACTarget(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    /**
     * Stops the cluster database on all nodes, from the home selected
     *
     * @param dispatcherHelper job and database to work on
     * @param selectDB         SOURCE or TARGET home
     * @throws AutoUpgException if srvctl fails
     */
    public static void shutdownRACDatabase(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
            throws AutoUpgException {
        final ShutdownDisableStartRAC rac = new ShutdownDisableStartRAC(dispatcherHelper, selectDB);
        if (selectDB == ExecutionEnv.SelectDB.SOURCE) {
            rac.stopSourceRac();
        } else {
            rac.stopTargetRac();
        }
    }
}
