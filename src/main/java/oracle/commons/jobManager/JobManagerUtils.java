package oracle.commons.jobManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;

/**
 * Helpers of the job managers of both utilities: the folders of a job, the delay before a job
 * starts and the saving of the settings of the run.
 */
public final class JobManagerUtils {

    private static final Language lang = Language.getInstance();

    private JobManagerUtils() {
    }

    /**
     * Create every folder of the job that the configuration holds.
     *
     * @param config configuration of the job, its folders already set
     * @throws UncheckedIOException when a folder cannot be created
     */
    public static void createDirTree(final CommonConfig config) {
        for (final String dir : config.getPathMap().values()) {
            try {
                Files.createDirectories(Paths.get(dir));
            } catch (IOException e) {
                throw new UncheckedIOException(lang.txt("JMU_DIR_NOT_CREATED", dir), e);
            }
        }
    }

    /**
     * @param job a job
     * @return the seconds from now to the start time of the job, 0 when it is due or has no start
     * time
     */
    public static long calculateJobStartTime(final CommonJob<?, ?, ?> job) {
        final LocalDateTime startTime = job.getStartTime();
        if (startTime == null) {
            return 0L;
        }
        return Math.max(0L, LocalDateTime.now().until(startTime, ChronoUnit.SECONDS));
    }

    /**
     * Save the settings of the run in the configuration files folder, where a later run of the
     * same configuration reads them back. A failure is logged; the run goes on.
     */
    public static void saveSettings() {
        final CommonSettings<?, ?, ?> settings = Settings.getInstance();
        final String path = settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.SETTINGS.val();
        try {
            ObjectSerializer.serialize(settings, path, settings.getLogger());
        } catch (IOException e) {
            settings.getLogger().warn(lang.entxt("JMU_SETTINGS_NOT_SAVED", path), e);
        }
    }
}
