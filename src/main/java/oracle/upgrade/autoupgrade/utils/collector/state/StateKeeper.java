package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.collector.state.KaiserWriter;

/**
 * This class is used to save some structures as binary-encoded data
 * by using a NIO wrapper titled KaiserWriter.
 * <p>
 * This is a singleton, there is just one StateKeeper instance that saves the checkpoints for each job.
 */
public final class StateKeeper {

    /** Static instance of this class. */
    private static StateKeeper instance = null;

    /** Total number of files used in the default redundancy mode. */
    private static final int TOTAL_REDUNDANCY_FILES = 4;

    /** Instance of a Language message manager. */
    private final Language lang = Language.getInstance();

    /** State file written by the Kaiser writer. */
    private final File stateFile;

    /** Utility logger. */
    private final UpgLogger logger;

    /** Table with current jobs and its instances. */
    private final Map<Integer, ?> jobsTable;

    /** Internal Kaiser Writer that writes checkpoint files. */
    private final KaiserWriter writer;

    /**
     * Private constructor of a StateKeeper instance.
     *
     * @param jobsTable Table with the current upgrade jobs and its instances. Not null.
     * @param settings  Upgrade settings from utility. Not null.
     */
    private StateKeeper(final Map<Integer, ?> jobsTable, final CommonSettings<?, ?, ?> settings) {
        this.logger = settings.getLogger();
        this.jobsTable = jobsTable;
        this.stateFile = new File(settings.getStateFile());
        this.writer = KaiserWriter.newInstance(this.stateFile.getAbsolutePath(), TOTAL_REDUNDANCY_FILES);
    }

    /**
     * Method used to access the singleton of StateKeeper.
     *
     * @param jobsTable Table with current upgrade jobs and its instances. Not null.
     * @param settings  Upgrade settings from utility. Not null.
     * @return Static instance of StateKeeper.
     */
    public static synchronized StateKeeper newInstance(final Map<Integer, ?> jobsTable, final CommonSettings<?, ?, ?> settings) {
        if (instance == null) {
            instance = new StateKeeper(jobsTable, settings);
        }
        return instance;
    }

    /**
     * Resets the current instance of the singleton.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * This method creates a checkpoint by writing the jobs table content in
     * a set of files that can be used to recover the execution later.
     */
    public synchronized void createCheckpoint() {
        if (this.jobsTable.size() == 0) {
            return;
        }

        byte[] buffer = null;
        try {
            final Map<Integer, ?> clone = new ConcurrentHashMap<>(this.jobsTable);
            buffer = ObjectSerializer.serialize(clone);
        } catch (IOException e) {
            logger.warn(lang.entxt("SK_1", stateFile.getAbsoluteFile()), e);
        }

        if (buffer == null) {
            return;
        }

        try {
            writer.saveData(buffer);
        } catch (IOException e) {
            logger.warn(lang.entxt("SK_2", stateFile.getAbsoluteFile(), BootSettings.utilityName.get()), e);
        }
    }

    /**
     * Method to be called when stopping the utility. It closes the files.
     */
    public void stop() {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("SK_8"));
        this.writer.closeFiles();
        logger.info(lang.entxt("END"));
    }

}
