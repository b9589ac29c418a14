package oracle.upgrade.autoupgrade.ddbu;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Names the configuration a distributed upgrade gives the follower runs on the other nodes of a
 * cluster and the folder, under the work folder of each node, where a follower keeps it with its
 * logs and state.
 */
public final class ConfigCrafter {

    private static final String DIR_NAME = "au_ddbu";

    private ConfigCrafter() {
    }

    /**
     * @return the folder of the follower runs, under the work folder of a node
     */
    public static String getDirName() {
        return DIR_NAME;
    }

    /**
     * @param uc configuration of the job
     * @return the configuration file crafted for the followers of the job, in the job folder
     */
    public static Path getCraftedConfigPath(UpgradeConfig uc) {
        return Paths.get(uc.path(UpgradeDirectory.JOB_DIRECTORY.name()), DIR_NAME,
                "ddbu_" + uc.getSID().toLowerCase(Locale.ENGLISH) + ".cfg");
    }
}
