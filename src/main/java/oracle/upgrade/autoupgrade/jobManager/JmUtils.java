package oracle.upgrade.autoupgrade.jobManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;

/**
 * Helpers of the upgrade job manager.
 */
public final class JmUtils {

    private JmUtils() {
    }

    /**
     * Sets the directories of an upgrade job in its configuration: the job directory
     * {@code <log_dir>/<job number>} with one sub-directory per stage, the temporary directory
     * {@code <log_dir>/temp} and the status directory under the global log directory.
     *
     * @param config   configuration of the job; it must hold no directories yet
     * @param jobId    number of the job
     * @param settings settings of the run
     */
    public static void addPaths(CommonConfig config, int jobId, CommonSettings<?, ?, ?> settings) {
        Map<Directory, String> pathMap = config.getPathMap();
        if (!pathMap.isEmpty()) {
            throw new IllegalStateException();
        }

        Path jobsDirectory = Paths.get(config.getLogDir(), String.valueOf(jobId));
        config.addPath(Directory.JOB_DIRECTORY, jobsDirectory);
        config.addPath(Directory.TEMP_DIR, Paths.get(config.getLogDir(), Directory.TEMP_DIR.val()));
        config.addPath(Directory.STATUS_DIR, Paths.get(settings.getGlobalLogsDir(), Directory.STATUS_DIR.val()));

        for (Directory[] directories : new Directory[][] {
                Utilities.getStaticFields(Directory.class, Directory.class, Directory[]::new),
                UpgradeDirectory.values() }) {
            for (Directory directory : directories) {
                if (!config.getPathMap().containsKey(directory)) {
                    config.addPath(directory, jobsDirectory.resolve(directory.val()));
                }
            }
        }
    }
}
