/*
 * Keeps a key/value context and a map of container databases for each configuration, so that they
 * carry over from one job to the next. Each is cached in a static synchronized map keyed by the
 * configuration and backed by a serialized file in the temp folder under the log directory. The
 * first read for a configuration loads the file, or an empty map if it is missing or unreadable,
 * and caches it. Later reads return the same cached map. storeContext merges the job's own tables
 * into the cached maps and writes both files back to disk.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.CoconutDB;

/**
 * Utility class for storing variables which are set between jobs (the entire routings)
 */
public class ContextStorage<CONTEXT extends Enum<CONTEXT>> {

    /**
     * Shared by every instance; once loaded, every ContextStorage for an equal configuration reads
     * and merges into this one map.
     */
    private final static Map<CommonConfig, Map<String, String>> jobContextMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Caches container databases per configuration; entries are filled lazily by getContainersDBs.
     */
    private final static Map<CommonConfig, Map<String, CoconutDB>> containersBDsMap = Collections.synchronizedMap(new HashMap<>());
    private final CommonConfig config;
    /**
     * The job's own context table; it stays null when the instance is built without a job, and
     * storeContext then rejects the call.
     */
    private final Map<String, String> context;
    private final Map<String, CoconutDB> containersDB;
    private final Path targetPath;
    private final Path containersDBPath;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Creates a new instance.
     *
     * @param job    The related job
     * @param config The configuration
     * @param logger The logger to be used
     */
    public ContextStorage(final CommonJob<?, ?, ?> job, final CommonConfig config, final UpgLogger logger) {
        this.config = config;

        if (job != null) {
            this.context = job.getFullContextTable();
            this.containersDB = job.getContainersDB();
        } else {
            // Needed for reading (read only instance)
            this.context = null;
            // An empty map rather than null, so this field is never null even for an instance
            // built only for reading.
            this.containersDB = Collections.emptyMap();
        }

        // paths used for saving to disk
        this.targetPath = Paths.get(config.getLogDir(), Directory.TEMP_DIR.val(),
                Parameters.JOB_CONTEXT.val());
        // Both files sit in the same temp folder under the configuration's log directory.
        this.containersDBPath = Paths.get(config.getLogDir(), Directory.TEMP_DIR.val(),
                Parameters.JOB_CACHE.val());
        this.logger = logger;
    }

    /**
     * Gets the job context by the given key.
     *
     * @param key The key
     * @return On optional with the variable (or with no value of the key could not be found)
     */
    public Optional<String> getJobContext(final String key) {
        // Goes through getContext, so the first lookup for a configuration may deserialize the
        // context file from disk.
        final Map<String, String> context = getContext();
        return Utilities.getMapValue(context, key);
    }

    /**
     * Gets the job context by the given key.
     *
     * @param key The key
     * @return On optional with the variable (or with no value of the key could not be found)
     */
    public Optional<String> getJobContext(final CONTEXT key) {
        // Enum keys are looked up by name(), so stored keys must match the constant names exactly.
        return this.getJobContext(key.name());
    }

    /**
     * Gets the current context table.
     * */
    public Map<String, String> getContext() {
        this.logger.info(this.lang.entxt("START"));
        // Holding the lock across both the check and the load means concurrent first callers
        // deserialize the file once and all get the same map instance.
        synchronized (jobContextMap) {
            final Map<String, String> context = jobContextMap.get(this.config);
            if (context != null) {
                this.logger.info(this.lang.entxt("END"));
                return context;
            }

            // The returned map is cached and mutable; storeContext later merges into this same
            // object.
            final Map<String, String> newContext = this.getPreviousContext();
            jobContextMap.put(this.config, newContext);
            this.logger.info(this.lang.entxt("END"));
            return newContext;
        }
    }

    /**
     * Gets the current container databases context.
     * */
    public Map<String, CoconutDB> getContainersDBs() {
        this.logger.info(this.lang.entxt("START"));
        synchronized (jobContextMap) {
            final Map<String, CoconutDB> context = containersBDsMap.get(this.config);
            if (context != null) {
                this.logger.info(this.lang.entxt("END"));
                return context;
            }

            final Map<String, CoconutDB> containersDBs = this.getPreviousContainersDBs();
            containersBDsMap.put(this.config, containersDBs);
            this.logger.info(this.lang.entxt("END"));
            return containersDBs;
        }
    }

    /**
     * Gets the previous context table.
     * */
    @SuppressWarnings("unchecked")
    private Map<String, String> getPreviousContext() {
        this.logger.info(this.lang.entxt("START"));

        // This is a ConcurrentHashMap, so the fallback map that gets cached can still accept later
        // merges.
        final Map<String, String> emptyMap = new ConcurrentHashMap<>();
        // A missing file is the normal first-run case and simply yields an empty context.
        if (!Files.exists(this.targetPath)) {
            this.logger.info(this.lang.entxt("CS_M6"));
            this.logger.info(this.lang.entxt("END"));
            return emptyMap;
        }

        try {
            this.logger.info(this.lang.entxt("CS_M2", this.targetPath));
            final Map<String, String> map = (Map<String, String>)
                    ObjectSerializer.deserialize(this.targetPath.toString(), this.logger);
            this.logger.info(this.lang.entxt("CS_M3", map));
            return map;
        } catch (final Exception e) {
            this.logger.warn(this.lang.entxt("CS_M5"), e);
            return emptyMap;
        } finally {
            this.logger.info(this.lang.entxt("END"));
        }
    }

    /**
     * Gets the previous container databases context.
     * */
    @SuppressWarnings("unchecked")
    private Map<String, CoconutDB> getPreviousContainersDBs() {
        this.logger.info(this.lang.entxt("START"));

        final Map<String, CoconutDB> emptyMap = new ConcurrentHashMap<>();
        if (!Files.exists(this.containersDBPath)) {
            this.logger.info(this.lang.entxt("CS_M6"));
            this.logger.info(this.lang.entxt("END"));
            return emptyMap;
        }

        try {
            this.logger.info(this.lang.entxt("CS_M2", this.containersDBPath));
            final Map<String, CoconutDB> map = (Map<String, CoconutDB>)
                    ObjectSerializer.deserialize(this.containersDBPath.toString(), this.logger);
            this.logger.info(this.lang.entxt("CS_M3", map));
            return map;
        } catch (final Exception e) {
            this.logger.warn(this.lang.entxt("CS_M5"), e);
            return emptyMap;
        } finally {
            this.logger.info(this.lang.entxt("END"));
        }
    }

    /**
     * Stores the current context to the disk.
     */
    public void storeContext() {
        this.logger.info(this.lang.entxt("START"));

        // An instance built with a null job is read-only and cannot store.
        if (this.context == null) {
            throw new IllegalStateException();
        }

        // Locking on the configuration object keeps two stores for the same configuration from
        // interleaving their merge and write steps.
        synchronized (this.config) {
            final Map<String, String> newContext = this.getContext();
            // The job's entries override cached entries with the same key, and other keys are
            // kept. For example, a cached {A=1,B=2} plus a job table {B=3} gives {A=1,B=3}, which
            // is what gets written.
            newContext.putAll(this.context);

            try {
                this.logger.info(this.lang.entxt("CS_M1", this.targetPath));
                // A failed write is only logged; the in-memory cache already holds the merged
                // values, so later reads in this process still see them.
                ObjectSerializer.serialize(newContext, this.targetPath.toString(), this.logger);
            } catch (final Exception e) {
                this.logger.warn(this.lang.entxt("CS_M4"), e);
            } finally {
                this.logger.info(this.lang.entxt("END"));
            }

            final Map<String, CoconutDB> newContainersDB = this.getContainersDBs();
            // The same merge applies to container databases; with an empty job map nothing is
            // added, but the file is still rewritten.
            newContainersDB.putAll(this.containersDB);

            try {
                this.logger.info(this.lang.entxt("CS_M1", this.containersDBPath));
                ObjectSerializer.serialize(newContainersDB, this.containersDBPath.toString(), this.logger);
            } catch (final Exception e) {
                this.logger.warn(this.lang.entxt("CS_M4"), e);
            } finally {
                this.logger.info(this.lang.entxt("END"));
            }
        }
    }

}
