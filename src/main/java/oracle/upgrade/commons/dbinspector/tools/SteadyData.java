/*
 * Collects a snapshot of database state for one upgrade stage: version and release constants, log
 * mode, platform, per-container parameters, components and tablespaces, plus archive-log and
 * recovery-area sizing. loadContext runs the fixed sequence in loadContextThrow, and
 * runMethodWithTiming times each step. The per-container steps spread their tasks over an executor
 * from getExecutor, collect the results through a completion service and file them in
 * case-insensitive maps keyed by container name. Later steps read what earlier ones stored:
 * constants, components, db_log_mode and pMinArchiveLogGen all feed the archive and recovery
 * calculations. stopNow shuts down the running executor and makes the loader return between steps.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.ResourceKey;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM111;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SteadyDataInitException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.FlashbackInfo;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;

/**
 * Holds every loaded value for one database and one stage. The getters hand back the internal maps
 * and objects themselves, so callers see later changes and can alter the stored state.
 */
public final
class SteadyData<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
        implements Serializable, Stoppable {

    private static final long serialVersionUID = -245089750991830263L;

    private final STAGE stage;

    /**
     * Minimum flashback log generation, in the units left after dividing the byte total by
     * Constants.c_kb. find_recovery_area_info sets it; it stays 0 until that method reaches its
     * end.
     */
    private long pMinFlashbackLogGen = 0;
    /**
     * Minimum archive log generation divided by Constants.c_kb. find_archive_dest_info sets it,
     * and find_recovery_area_info reads it later, so the archive step must run first.
     */
    private long pMinArchiveLogGen = 0;
    /**
     * LOG_MODE from v$database, trimmed. Both sizing methods compare it with "ARCHIVELOG" and do
     * nothing more when it differs.
     */
    private String db_log_mode;
    /**
     * True when no v$database row reports FLASHBACK_ON = 'NO'; see dbLogInfo.
     */
    private boolean db_flashback_on;
    /**
     * Number of threads in the fixed pool that getExecutor builds for CDB databases.
     */
    private final int POOL_SIZE;
    private FlashbackInfo flashback_info = null;
    private ArchiveInfo archive_info = null;
    private RecoveryInfo recovery_info = null;
    /**
     * Set by stopNow and checked between the steps of loadContextThrow. The finally block in
     * loadContext clears it again.
     */
    private boolean stopNow = false;
    /**
     * True from construction until a load attempt ends, whether it succeeds, fails or stops.
     */
    private boolean processing = true;

    /**
     * Shared string constants: release values, version forms, counts, flags and SQL templates.
     * Several task factories and the sizing methods read keys that initConstants must already have
     * put here.
     */
    private final Map<String, String> constants = new HashMap<>();

    /**
     * Tablespaces per container. A key may be a container name or the name produced for it by the
     * state translator.
     */
    private final Map<String, Map<String, Tablespace>> tb_info = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


    /**
     * Parameters per container, filled by initParametersInfo.
     */
    private final Map<String, Map<String, Parameter>> myParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Per container, the names of the loaded parameters that the parameters bundle marks with a
     * "removed." key.
     */
    private final Map<String, Set<String>> removedParams
            = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Built from componentsFull with APP-type components left out. The sizing methods read this
     * map.
     */
    private final Map<String, Map<String, Component>> components
            = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Every component per container, including APP ones, exactly as the component tasks returned
     * them.
     */
    private final Map<String, Map<String, Component>> componentsFull
            = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


    /**
     * Fixed array of eight records handed to every parameters task, so all those tasks share it.
     */
    private final Memparameter_record_t[] memParameters = new Memparameter_record_t[8];
    private final Map<String, MiscPdbInfo> pdbInfo
            = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * List handed to the tablespace tasks and returned as it stands by getRSInfo.
     */
    private final List<RSInfo> rsInfos = new ArrayList<>();
    private final Map<String, String> reservedUsersRoles = new HashMap<>();
    private final Map<String, String> mandatoryUpgPfileInfo = new HashMap<>();
    private final Map<String, String> compInfo = new HashMap<>();

    /**
     * Set only after all steps finish. A second loadContext call then returns at once, while an
     * interrupted or failed load can be run again from the first step.
     */
    private boolean loadDone = false;

    /**
     * Transient, so it is not serialized; setConfig can replace it.
     */
    private transient CONFIG config;

    private final transient UpgLogger logger;

    private final transient ExecuteSql sql;
    private final transient Language lang = Language.getInstance();
    /**
     * Executor of the step that is running, keyed by SID, so stopNow can find it from another
     * thread. Each step puts its own executor under the same key.
     */
    private final transient Map<String, ExecutorService> executors = new HashMap<>();
    /**
     * True for plugin CDB instances. It switches some queries to targetSql and changes which
     * containers are counted in the sizing methods.
     */
    private final boolean isForPlugin;
    /**
     * Connection used in plugin mode for log mode, recovery-area and archive-destination queries;
     * it is null when not in plugin mode.
     */
    private final transient ExecuteSql targetSql;








    /**
     * Constructor for normal jobs. It delegates first, so the bundles are loaded and connections
     * are chosen before the job id is checked.
     */
    SteadyData(CONFIG config, UpgLogger logger, STAGE stage, CommonJob<?, ?, ?> job)
            throws COM111 {
        this(config, logger, stage, false, null);
        // A job id of zero or less is logged and rejected with COM111, so no instance ever escapes
        // with an invalid job.
        if (job.getJobId() <= 0) {
            logger.errorBoth("JOBID_ISNULL");
            throw new COM111();
        }
    }

    /**
     * Plugin constructor: it sets isForPlugin and keeps the target connection for the log-mode and
     * recovery queries.
     */
    SteadyData(CONFIG config, UpgLogger logger, STAGE stage, ExecuteSql targetSql) {
        this(config, logger, stage, true, targetSql);
    }

    SteadyData(CONFIG config, UpgLogger logger, STAGE stage, boolean isForPlugin, ExecuteSql targetSql) {
        this.config = config;
        this.logger = logger;
        this.stage = stage;
        // Half of the available threads, at least one
        POOL_SIZE = config.getCpu().getTotalThreads() / 2 + 1;
        // Post-upgrade stages query the target database; every other stage queries the source.
        this.sql = stage.isPost()
                ? ExecuteSql.execFromTarget(logger, config)
                : ExecuteSql.execFromSource(logger, config);
        this.targetSql = targetSql;
        this.isForPlugin = isForPlugin;
        // The components bundle is chosen by a file suffix derived from the target version, so
        // each target release can have its own component list.
        loadBundle(compInfo,
                BootSettings.getOptions()
                        .getBundle(ResourceKey.COMPONENTS,
                                Utilities.getFileSuffix(config.getTargetVersion())));
        loadBundle(reservedUsersRoles,
                BootSettings.getOptions().getBundle(ResourceKey.ORACLE_USER_ROLES));
        loadBundle(mandatoryUpgPfileInfo, BootSettings.getOptions().getBundle(ResourceKey.PFILE_CHANGES));

    }

    /**
     * Copies every key of the bundle, including keys it inherits from parent bundles, into the
     * map. A key that is already present gets its value overwritten.
     */
    private void loadBundle(Map<String, String> map, ResourceBundle resourceBundle) {
        Enumeration<String> enumeration = resourceBundle.getKeys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            String value = resourceBundle.getString(key);
            map.put(key, value);
        }
    }

    /**
     * Factory for normal job instances. It throws COM111 when the job id is not positive.
     */
    public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
    SteadyData<CONFIG, STAGE> newSoftInstance(CONFIG config, CommonJob<?, ?, ?> job, STAGE stage, UpgLogger logger)
            throws COM111 {
        return new SteadyData<>(config, logger, stage, job);
    }

    /**
     * Factory for plugin-mode instances that take their log-mode and recovery figures from
     * targetSql.
     */
    public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
    SteadyData<CONFIG, STAGE> newPluginCDBInstance(CONFIG config, STAGE stage, UpgLogger logger, ExecuteSql targetSql)
            throws COM111 {
        return new SteadyData<>(config, logger, stage, targetSql);
    }


    /**
     * Public entry point. It turns low-level failures into job-level exceptions and always leaves
     * processing and stopNow false afterwards.
     */
    public void loadContext() throws JobAbortRequest, CommonException {
        logger.info(lang.entxt("START"));
        try {
            loadContextThrow();
        } catch (InterruptedException e) {
            throw new JobAbortRequest();
        } catch (ExecutionException | SQLException e) {
            // A task failure arrives as an ExecutionException that wraps the real error. The log
            // names the cause's class when there is one, and the exception's own class otherwise.
            Throwable exceptionCause = e.getCause();
            String exceptionCauseName = exceptionCause != null ?
                    e.getCause().getClass().getName() : e.getClass().getName();
            logger.errorBoth("SD_INIT_FAILED", config.getDbName(), exceptionCauseName);
            SQLException sqlException;
            // The SQLException may be the exception itself or, for a task failure, its cause; any
            // other failure leaves sqlException null.
            if (e instanceof SQLException sqx) {
                sqlException = sqx;
            } else if (exceptionCause instanceof SQLException sqx) {
                sqlException = sqx;
            } else {
                sqlException = null;
            }


            if (sqlException != null) {

                // A message containing ORA-28365 adds the SD_WALLET_CLOSED error for this database
                // before the SQL message is logged.
                if (sqlException.getMessage().contains("ORA-28365")) {
                    logger.errorBoth("SD_WALLET_CLOSED", config.getDbName());
                }
                logger.error(sqlException.getMessage(), sqlException.getMessage());
            }
            logger.error(lang.entxt("EXCEPTION_ERROR"), e);
            throw new SteadyDataInitException(e);
        } finally {
            // This runs on success, failure and abort alike, so a stop request never carries over
            // into the next loadContext call.
            processing = false;
            stopNow = false;
        }
    }

    /**
     * The order matters. dbLogInfo sets db_log_mode, initConstants fills the keys the later steps
     * read, initComponentsInfo fills components, and initTablespaceInfo, which does the sizing,
     * needs all of them.
     */
    private void loadContextThrow()
            throws ExecutionException, InterruptedException,
            SQLException, CommonException {
        // Does nothing after a stop request or once a full load has completed.
        if (stopNow || loadDone) return;
        runMethodWithTiming(this::dbLogInfo, "dbLogInfo");
        runMethodWithTiming(this::initConstants, "initConstants");
        // A stop is only noticed between steps; a step that has started runs until it returns or
        // its tasks fail.
        if (stopNow) return;
        runMethodWithTiming(this::db_platform, "db_platform");
        if (stopNow) return;
        runMethodWithTiming(this::initParametersInfo, "initParametersInfo");
        if (stopNow) return;
        runMethodWithTiming(this::initComponentsInfo, "initComponentsInfo");
        if (stopNow) return;
        runMethodWithTiming(this::initTablespaceInfo, "initTablespaceInfo");




        // Reached only when every step returned without a stop request; an early return leaves
        // loadDone false.
        processing = false;
        loadDone = true;
    }

    /**
     * Runs one loading step and logs how long it took, in whole seconds: for example, 1999 ms logs
     * 1 because of the integer division.
     */
    private void runMethodWithTiming(LoadingMethod consumer, String name)
            throws SQLException, CommonException, ExecutionException, InterruptedException {
        logger.debug("Loading [" + name + "] info [" + config.getSid() + "]");
        long start = System.currentTimeMillis();
        consumer.run();
        long end = System.currentTimeMillis();
        logger.info(lang.entxt("LOG_TWO_VALUES", name, (end - start) / 1000));
    }

    /**
     * In plugin mode, the log mode and flashback state come from the target connection.
     */
    private void dbLogInfo() throws SQLException {
        ExecuteSql tmpSql = isForPlugin ? targetSql : sql;
        final String query = "SELECT LOG_MODE from sys.v$database;";
        // The trim matters because the sizing methods compare the value with "ARCHIVELOG" exactly,
        // ignoring only case.
        db_log_mode = tmpSql.simpleQuery(query).trim();
        final String query2 = "SELECT count(*) FROM sys.v$database  WHERE FLASHBACK_ON = 'NO';";
        String queryResult = tmpSql.simpleQuery(query2);
        // The query counts rows whose FLASHBACK_ON is 'NO'. A result of "0" means none were found,
        // so flashback counts as on.
        db_flashback_on = queryResult.equals("0");
    }

    /**
     * Works out archive and recovery sizing first, then fills flashback_info, then loads
     * tablespaces for each container in parallel.
     */
    private void initTablespaceInfo() throws ExecutionException, InterruptedException, SQLException {


        // A CDB is sized at its root container; a non-CDB uses its SID as the container name.
        if (config.isCdb()) {
            // find_archive_dest_info must run before find_recovery_area_info because the latter
            // reads pMinArchiveLogGen.
            find_archive_dest_info("CDB$ROOT");
            find_recovery_area_info("CDB$ROOT");
        } else {
            find_archive_dest_info(config.getSid());
            find_recovery_area_info(config.getSid());
        }

        // Starts as a placeholder that only carries the flashback flag; it is filled in below only
        // when a recovery area is configured.
        flashback_info = new FlashbackInfo(db_flashback_on, "",
                0L, 0L, 0L, 0L, "", 0L);

        // recovery_info was rebuilt by find_recovery_area_info just above, so this flag reflects
        // getDBFRA.
        if (recovery_info.get_db_fra_set()) {
            final String recoveryQuery = String.join(" ",
                    "SELECT rfd.name||'#'||rfd.space_limit||'#'||rfd.space_used||'#'||rfd.space_reclaimable||'#'||rfd.number_of_files||'#'||vp1.value||'#'||vp2.value",
                    "FROM sys.v$recovery_file_dest rfd, sys.v$parameter vp1, sys.v$parameter vp2",
                    "WHERE UPPER(vp1.name) = 'DB_RECOVERY_FILE_DEST' AND",
                    "UPPER(vp2.name) = 'DB_RECOVERY_FILE_DEST_SIZE';"
            );
            try {
                // One row of seven '#'-separated fields: destination name, space limit, space
                // used, reclaimable space, file count, then the db_recovery_file_dest and
                // db_recovery_file_dest_size parameter values.
                List<String> recoveryList = sql.quickSQL(recoveryQuery);
                if (!recoveryList.isEmpty()) {
                    String[] atts = recoveryList.get(0).split("#");
                    flashback_info.setName(atts[0]);
                    flashback_info.setLimit(Long.parseLong(atts[1]));
                    flashback_info.setUsed(Long.parseLong(atts[2]));
                    flashback_info.setReclaimable(Long.parseLong(atts[3]));
                    flashback_info.setFiles(Long.parseLong(atts[4]));
                    flashback_info.set_file_dest(atts[5]);
                    flashback_info.setDSize(Long.parseLong(atts[6]));
                }
            } catch (Exception e) {

                flashback_info.setActive(false);
            }
        }

        // Built before the tasks, but only published in executors just before submission, so
        // stopNow can cancel it from then on.
        ExecutorService executor = getExecutor("-steady-ts");
        List<TablespaceTask<?, ?>> tablespaceTasks = new ArrayList<>();
        // One tablespace task per runnable container. The tasks get the shared components,
        // constants and rsInfos, which is why initComponentsInfo must already have run.
        getRunnableContainers().forEach(c ->
                tablespaceTasks.add(SteadyUtils.getTablespaceTask(
                        config, c,
                        sql, stage, logger, components, constants, rsInfos))
        );

        executors.put(config.getSid(), executor);
        ExecutorCompletionService<TablespaceUnit> completionService =
                new ExecutorCompletionService<>(executor);
        for (TablespaceTask<?, ?> task : tablespaceTasks) {
            completionService.submit(task);
        }

        // Takes results in the order the tasks finish. Looping once per task takes each result
        // exactly once, and get rethrows a task's failure as an ExecutionException.
        try {
            for (int i = 0; i < tablespaceTasks.size(); i++) {
                Future<TablespaceUnit> result = completionService.take();
                TablespaceUnit tu = result.get();
                tb_info.put(tu.conName, tu.tablespacesMap);
                Function<String, Optional<String>> pdbTranslator = SteadyUtils.stateTranslater(config);
                // When the translator yields another name for the container, the same tablespace
                // map is also stored under it; putIfAbsent keeps any entry already under that
                // name.
                pdbTranslator.apply(tu.conName)
                        .ifPresent(newPDBName -> tb_info.putIfAbsent(newPDBName, tu.tablespacesMap));
            }
        } finally {
            // The pool is shut down and unregistered even when a task fails, so stopNow never
            // reaches a finished executor.
            executor.shutdown();
            executors.remove(config.getSid());
        }
    }


    /**
     * Computes the minimum archive log space the upgrade needs for conName and records the first
     * suitable archive destination in archive_info.
     */
    void find_archive_dest_info(String conName) throws SQLException {
        long minArchivelogGen = 0;
        long minAllPDBArchiveGen = 0;

        logger.info(lang.entxt("SD_MESG1"));

        // Created before any early return, so callers always find an ArchiveInfo; when nothing is
        // found it stays INACTIVE with a minimum of -1.
        archive_info = new ArchiveInfo("", "",
                "INACTIVE", 0L, -1L);


        if (!isForPlugin) {
            // Outside plugin mode, a CDB is only sized at its root, and any other container
            // returns with the placeholder.
            if (config.isCdb() && !config.isContainerRoot(conName)) {
                logger.info(lang.entxt("SD_MESG2"));
                return;
            }
        }


        if (!db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
            logger.info(lang.entxt("SD_MESG3"));
            return;
        }

        logger.info(lang.entxt("SD_MESG4", constants.get("DB_N_PDBS")));

        // Plugin mode: a non-CDB sums its own processed components' per-PDB figures, while a CDB
        // adds the per-PDB figures of every name in PDB_LIST.
        if (isForPlugin) {

            if (!config.isCdb()) {
                Map<String, Component> cmp_info = components.get(conName);
                for (String key : cmp_info.keySet()) {
                    Component cmp = cmp_info.get(key);
                    if (cmp.isProcessed()) {
                        // Each figure is in KB and is multiplied by Constants.c_kb; for example,
                        // processed components of 100 and 50 KB add (100 + 50) * c_kb.
                        minArchivelogGen += cmp.getPDB_archivelog_kb() * Constants.c_kb;
                        logger.info(lang.entxt("SD_MESG5",
                                cmp.getCid(), cmp.getArchivelog_kbytes()));
                    }
                }
            } else {

                // PDB_LIST is split on single spaces, and blank pieces from repeated spaces are
                // skipped.
                String pdbList = constants.get("PDB_LIST");
                if (pdbList != null) {
                    String[] pdbs = pdbList.split(" ");
                    for (String pdbName : pdbs) {
                        if (pdbName.trim().length() > 0) {
                            minAllPDBArchiveGen += find_pdb_archive_size(pdbName.trim());
                        }
                    }
                }
            }
        } else {
            String pdbList = constants.get("PDB_LIST");
            // The container's own components count only when every container is selected or the
            // root is named in PDB_LIST.
            if (pdbList == null || pdbList.equals("ALL") || pdbList.contains("CDB$ROOT")) {
                Map<String, Component> cmp_info = components.get(conName);
                for (String key : cmp_info.keySet()) {
                    Component cmp = cmp_info.get(key);
                    if (cmp.isProcessed()) {
                        minArchivelogGen += cmp.getArchivelog_kbytes() * Constants.c_kb;
                        logger.info(lang.entxt("SD_MESG5", cmp.getCid(), cmp.getArchivelog_kbytes()));
                    }
                }
            }
            // DB_N_PDBS comes from initConstants. With at least one PDB, the per-PDB needs are
            // added, weighted by how many PDBs hold each component.
            if (Integer.parseInt(constants.get("DB_N_PDBS")) >= 1) {
                minAllPDBArchiveGen = find_all_pdb_archive_size(conName);
            }
        }

        logger.info(lang.entxt("SD_MESG7", minArchivelogGen));
        logger.info(lang.entxt("SD_MESG8", minAllPDBArchiveGen));
        logger.info(lang.entxt("SD_MESG9", constants.get("DB_N_PDBS")));

        // The total is kept in bytes on archive_info, and pMinArchiveLogGen holds it divided back
        // by c_kb: 150 * c_kb bytes gives 150.
        minArchivelogGen += minAllPDBArchiveGen;
        archive_info.setMinArchiveGen(minArchivelogGen);
        pMinArchiveLogGen = minArchivelogGen / Constants.c_kb;

        // The byte total replaces :minArchive, and rownum = 1 keeps only the first matching
        // destination.
        String check_stmt =
                constants.get("C_CHECK_ALL_ARCH_DEST_STMT")
                        .replace(":minArchive", String.valueOf(minArchivelogGen)) + " AND rownum = 1;";


        ExecuteSql tmpSql = isForPlugin ? targetSql : sql;

        List<String> checkList = tmpSql.quickSQL(conName, check_stmt);
        // No valid destination outside the excluded ones means archive_info keeps its INACTIVE
        // placeholder, with only the minimum generation set.
        if (checkList == null || checkList.isEmpty()) {
            logger.info(lang.entxt("SD_MESG10"));
        } else {
            // Columns are destination name, destination and status, split on '#'.
            String[] cols = checkList.get(0).split("#");
            String destName = cols[0];
            String iDestination = cols[1];

            File destFile = new File(iDestination);
            String status = cols[2];
            // A destination starting with "+" is kept as it stands, without any check on the local
            // file system.
            if (iDestination.trim().startsWith("+")) {
                archive_info.setDestination(iDestination);
            } else if (destFile.isDirectory()) {
                archive_info.setDestination(iDestination);
            } else {
                // A destination that is not a directory is treated as a file name pattern, and its
                // parent directory is used instead.
                File parent = destFile.getParentFile();
                if (parent == null) {
                    logger.info(
                            "Archive log destination is configured to ["
                                    + iDestination + "] which is not accessible from the server!");
                    // With no parent directory, the method returns before setting name and status,
                    // so archive_info stays INACTIVE.
                    return;
                } else {
                    archive_info.setDestination(parent.getAbsolutePath());
                }
            }
            archive_info.setDestName(destName);
            archive_info.setStatus(status);

            logger.info(lang.entxt("SD_MESG11", archive_info.getDestName()));
            logger.info(lang.entxt("SD_MESG12", archive_info.getDestination()));
            logger.info(lang.entxt("SD_MESG13", archive_info.getStatus()));
            logger.info(lang.entxt("SD_MESG14", pMinArchiveLogGen));
            logger.info(lang.entxt("SD_MESG15"));
        }
    }


    /**
     * Works out how much recovery-area space the archive logs and flashback logs need, and what
     * limit would provide it, then stores everything in recovery_info.
     */
    void find_recovery_area_info(String conName) throws SQLException {
        // In plugin mode, the recovery-area settings are always read from the root container of
        // the target.
        boolean db_fra_set = isForPlugin ? getDBFRA("CDB$ROOT") : getDBFRA(conName);
        boolean is_archivelog_in_fra = false;
        int row_count = 0;
        long space_limit = 0;
        long space_used = 0;
        long space_reclaimable = 0;
        int fra_files = 0;
        String fra_dest = "";
        long min_freespace_reqd, min_archivelog_gen = 0, min_flashback_gen = 0;

        logger.info(lang.entxt("SD_MESG16"));

        // Placeholder set before any early return, so initTablespaceInfo can always read
        // get_db_fra_set from it.
        recovery_info = new RecoveryInfo("", 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, is_archivelog_in_fra, db_fra_set);

        if (!isForPlugin) {

            if (config.isCdb() && !config.isContainerRoot(conName)) {
                logger.info(lang.entxt("SD_MESG17"));
                return;
            }
        }


        // Without both a destination and a non-zero size there is no recovery area to size.
        if (!db_fra_set) {
            logger.info(lang.entxt("SD_MESG18"));
            return;
        }


        if (!db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
            logger.info(lang.entxt("SD_MESG19"));
            return;
        }

        String check_stmt =
                "SELECT r.name || '#' || r.space_limit || '#' || r.space_used || '#' || "

                        + "       r.space_reclaimable || '#' || r.number_of_files || '#'"

                        + "FROM sys.v$recovery_file_dest r, sys.v$parameter p WHERE r.name = p.value  "

                        + " AND p.name = 'db_recovery_file_dest';";
        // A failed or empty query is only logged; the limit, used, reclaimable and file figures
        // then stay 0 and the calculation below still runs.
        try {
            List<String> checkList = isForPlugin ?
                    targetSql.quickSQL("CDB$ROOT", check_stmt) :
                    sql.quickSQL(conName, check_stmt);
            if (checkList != null && !checkList.isEmpty()) {
                String[] cols = checkList.get(0).split("#");
                fra_dest = cols[0];
                space_limit = Long.parseLong(cols[1]);
                space_used = Long.parseLong(cols[2]);
                space_reclaimable = Long.parseLong(cols[3]);
                fra_files = Integer.parseInt(cols[4]);
            } else {
                logger.info(
                        "FIND_RECOVERY_AREA: NO_DATA_FOUND while querying sys.v$recovery_file_dest, sys.v$parameter");
            }

        } catch (SQLException e) {
            logger.info(
                    "FIND_RECOVERY_AREA: Internal error while querying sys.v$recovery_file_dest, sys.v$parameter");
        }

        // Counts active primary archive destinations that write into the recovery area, whether by
        // the USE_DB_RECOVERY_FILE_DEST keyword or by its path.
        check_stmt = "SELECT count(*) FROM sys.v$archive_dest WHERE (destination = 'USE_DB_RECOVERY_FILE_DEST'  "

                + " OR destination ="

                + "       (select value from sys.v$parameter"

                + "       where name = 'db_recovery_file_dest'"

                + "         AND value IS NOT NULL)) "

                + " AND target='PRIMARY' "

                + " AND upper(status) <> 'INACTIVE';";
        try {
            List<String> checkList = isForPlugin ?
                    targetSql.quickSQL("CDB$ROOT", check_stmt) : sql.quickSQL(conName, check_stmt);
            // After a SQL failure, row_count stays 0 and archive logs are treated as going
            // elsewhere.
            row_count = Integer.parseInt(checkList.get(0));
        } catch (SQLException e) {
            logger.info("FIND_RECOVERY_AREA: Internal error while querying sys.v$archive_dest");
        }

        is_archivelog_in_fra = false;
        // Archive space is charged to the recovery area only when archive logs are written there;
        // it reuses the total find_archive_dest_info derived, scaled back to bytes.
        if (row_count >= 1) {
            is_archivelog_in_fra = true;
            min_archivelog_gen = pMinArchiveLogGen * Constants.c_kb;
            min_freespace_reqd = min_archivelog_gen;
        } else
            min_freespace_reqd = 0;
        logger.info(lang.entxt("SD_MESG20", is_archivelog_in_fra));

        String pdbList = constants.get("PDB_LIST");
        if (!isForPlugin) {
            // Same container rule as the archive sizing: the root's own components count only when
            // PDB_LIST is "ALL", is null, or names CDB$ROOT.
            if (pdbList == null || pdbList.equals("ALL") || pdbList.contains("CDB$ROOT")) {
                Map<String, Component> cmp_info = components.get(conName);
                for (String key : cmp_info.keySet()) {
                    Component cmp = cmp_info.get(key);
                    if (cmp.isProcessed()) {
                        min_flashback_gen += cmp.getFlashbacklog_kbytes() * Constants.c_kb;
                        logger.info(lang.entxt("SD_MESG21", cmp.getCid(), cmp.getFlashbacklog_kbytes()));
                    }
                }
            }
            logger.info(lang.entxt("SD_MESG22", min_flashback_gen));

            if (pdbList != null && !pdbList.equals("ALL")) {
                String truncatedString = pdbList.replace(" ", "");
                // Counts PDBs by counting spaces. "CDB$ROOT PDB1 PDB2" has 2 spaces and names the
                // root, giving 2; "PDB1 PDB2" has 1 space and no root, so the increment gives 2.
                int number_of_pdbs = pdbList.length() - truncatedString.length();
                if (!pdbList.contains("CDB$ROOT")) {
                    number_of_pdbs++;
                }

                logger.info(lang.entxt("SD_MESG23", number_of_pdbs));
                // Adds a fixed per-PDB flashback amount from constants for each counted PDB; with
                // "ALL" or no list, DB_N_PDBS is used instead.
                min_flashback_gen += Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB"))
                        * Constants.c_kb * number_of_pdbs;
            } else
                min_flashback_gen += Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB"))
                        * Constants.c_kb * Integer.parseInt(constants.get("DB_N_PDBS"));
        } else {
            // Plugin mode: only a non-CDB adds its own component flashback figures before the
            // per-PDB amount.
            if (!config.isCdb()) {
                Map<String, Component> cmp_info = components.get(conName);
                for (String key : cmp_info.keySet()) {
                    Component cmp = cmp_info.get(key);
                    if (cmp.isProcessed()) {
                        min_flashback_gen += cmp.getFlashbacklog_kbytes() * Constants.c_kb;
                        logger.info(lang.entxt("SD_MESG21", cmp.getCid(), cmp.getFlashbacklog_kbytes()));
                    }
                }
            }
            logger.info(lang.entxt("SD_MESG25", min_flashback_gen));

            if (pdbList != null && !pdbList.equals("ALL")) {
                String truncatedString = pdbList.replace(" ", "");
                // Here the count is just the number of spaces in PDB_LIST; no adjustment is made
                // for the root.
                int number_of_pdbs = pdbList.length() - truncatedString.length();
                logger.info(lang.entxt("SD_MESG23", number_of_pdbs));
                min_flashback_gen += Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB"))
                        * Constants.c_kb * number_of_pdbs;
            } else
                min_flashback_gen += Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB"))
                        * Constants.c_kb * Integer.parseInt(constants.get("DB_N_PDBS"));
        }

        pMinFlashbackLogGen = min_flashback_gen / Constants.c_kb;
        logger.info(lang.entxt("SD_MESG27", min_freespace_reqd));
        logger.info(lang.entxt("SD_MESG28", min_flashback_gen));
        logger.info(lang.entxt("SD_MESG29", pMinFlashbackLogGen));
        // The required free space becomes the archive part (when it goes to the recovery area)
        // plus the flashback part.
        min_freespace_reqd += min_flashback_gen;
        long space_avail = space_limit - space_used;

        long new_spacelimit, additional_size;
        // Enough room: the suggested limit is used plus required. For example, limit 1000, used
        // 700 and required 250 give a limit of 950 and additional space of 0.
        if (space_avail >= min_freespace_reqd) {
            new_spacelimit = min_freespace_reqd + space_used;
            additional_size = 0;
        } else {
            // Too little room: the limit grows by the shortfall. For example, limit 1000, used 700
            // (300 available) and required 500 give 1200, with 200 additional.
            new_spacelimit = space_limit + (min_freespace_reqd - space_avail);
            additional_size = new_spacelimit - space_limit;
        }

        logger.info(lang.entxt("SD_MESG30", space_limit));
        logger.info(lang.entxt("SD_MESG31", space_used));
        logger.info(lang.entxt("SD_MESG32", space_avail));
        logger.info(lang.entxt("SD_MESG33", min_freespace_reqd));
        logger.info(lang.entxt("SD_MESG34", new_spacelimit));
        logger.info(lang.entxt("SD_MESG35", additional_size));

        // A negative availability, from usage above the limit, is stored as 0; the limit figures
        // above were computed with the unclamped value.
        space_avail = space_avail >= 0 ? space_avail : 0L;

        recovery_info = new RecoveryInfo(fra_dest, space_limit, space_used, space_limit, space_reclaimable,
                fra_files, space_avail, min_archivelog_gen, min_flashback_gen, new_spacelimit,
                min_freespace_reqd, additional_size, is_archivelog_in_fra, db_fra_set);

        logger.info(lang.entxt("SD_MESG36"));
    }


    /**
     * Sums, over the processed components of conName, each component's per-PDB archive figure
     * times the number of PDBs that have that component registered.
     */
    private long find_all_pdb_archive_size(String conName) {
        long min_pdb_archivelog_gen = 0;

        logger.info(lang.entxt("SD_MESG37"));

        Map<String, Component> cmp_info = components.get(conName);
        for (String key : cmp_info.keySet()) {
            Component cmp = cmp_info.get(key);
            if (cmp.isProcessed()) {
                int rowcount;
                List<String> check_stmt = new ArrayList<>();
                // When the version yields a session parameter, it is set to FALSE before the count
                // runs.
                Utilities.getExcludeSeedParam(constants.get("DB_VERSION_4_DOTS"))
                        .ifPresent(param ->
                                check_stmt.add(String.format("ALTER SESSION SET %s=FALSE;", param)));
                // With "ALL", every non-root container is counted; otherwise the space-separated
                // PDB_LIST is split into names inside the SQL, and only those containers are
                // counted.
                if (constants.get("PDB_LIST").equals("ALL")) {
                    check_stmt.add("SELECT count(*) FROM sys.cdb_registry WHERE namespace ='SERVER' AND "
                            + "     CON_ID <> 1 AND      comp_id = '" + cmp.getCid() + "';");
                } else {
                    check_stmt.add(
                            "SELECT COUNT(*) "
                                    + " FROM (SELECT con_id FROM v$containers "
                                    + "         WHERE name IN (SELECT regexp_substr('" + constants.get("PDB_LIST") + "' ,'[^ ]+', 1, level) "
                                    + "                         FROM dual CONNECT BY regexp_substr('" + constants.get("PDB_LIST") + "','[^ ]+', 1, level) is not null)) con"
                                    + " JOIN sys.cdb_registry reg "
                                    + " ON (con.con_id = REG.con_id) "
                                    + " WHERE namespace ='SERVER' AND reg.con_id <> 1 AND comp_id = '" + cmp.getCid() + "';");
                }

                try {


                    // The optional ALTER SESSION and the count are sent together as one script,
                    // joined by newlines.
                    String rowCountResult = sql.simpleQuery(conName, String.join(Constants.NEW_LINE, check_stmt));

                    rowcount = Integer.parseInt(rowCountResult);
                } catch (SQLException e) {
                    logger.info(lang.entxt("SD_MESG38"));
                    // When the count fails, every configured PDB is assumed to hold the component.
                    rowcount = config.getPdbList().size();
                }

                // For example, a 10 KB per-PDB figure in 3 PDBs adds 10 * c_kb * 3.
                min_pdb_archivelog_gen += cmp.getPDB_archivelog_kb() * Constants.c_kb * rowcount;
            }
        }

        return (min_pdb_archivelog_gen);
    }


    /**
     * Per-PDB archive need for one container: the per-PDB figures of its processed components,
     * each counted once. Used for every PDB_LIST name in plugin CDB mode.
     */
    private long find_pdb_archive_size(String conName) {
        long min_pdb_archivelog_gen = 0;

        Map<String, Component> cmp_info = components.get(conName);
        for (String key : cmp_info.keySet()) {
            Component cmp = cmp_info.get(key);
            if (cmp.isProcessed()) {
                min_pdb_archivelog_gen += cmp.getPDB_archivelog_kb() * Constants.c_kb;
            }
        }
        return (min_pdb_archivelog_gen);
    }
    /**
     * A recovery area counts as set only when db_recovery_file_dest has a value and
     * db_recovery_file_dest_size is not '0'.
     */
    private boolean getDBFRA(String conName) throws SQLException {

        boolean db_fra_set = false;
        int tmp_count = 0;

        String fraQuery =
                "SELECT count(*) FROM sys.v$parameter "

                        + "WHERE (name = 'db_recovery_file_dest' AND value IS NOT NULL);";

        ExecuteSql tmpSql = isForPlugin ? targetSql : sql;
        List<String> fraList = tmpSql.quickSQL(conName, fraQuery);
        // An empty or null result leaves the count at 0, which means the recovery area is not set.
        if (fraList != null && fraList.size() > 0) {
            tmp_count = Integer.parseInt(fraList.get(0));
        }
        if (tmp_count >= 1) {
            // Reset so that a failed second query cannot reuse the first count.
            tmp_count = 0;
            fraQuery =
                    "SELECT count(*) FROM sys.v$parameter "

                            + "WHERE (name = 'db_recovery_file_dest_size' AND value <> '0');";
            fraList = tmpSql.quickSQL(conName, fraQuery);
            if (fraList != null && fraList.size() > 0) {
                tmp_count = Integer.parseInt(fraList.get(0));
            }
            if (tmp_count >= 1) {
                db_fra_set = true;
            }
        }
        logger.info(lang.entxt("SD_MESG39", db_fra_set));
        return db_fra_set;
    }

    /**
     * Loads components and miscellaneous PDB data for each container in parallel, then derives the
     * filtered components map from the full one.
     */
    private void initComponentsInfo() throws ExecutionException, InterruptedException {

        ExecutorService executor = getExecutor("-steady-cmp");
        List<ComponentTask<?>> componentTasks = new ArrayList<>();
        // Each component task gets compInfo, loaded from the target-version bundle in the
        // constructor, and the shared constants.
        getRunnableContainers().forEach(c ->
                componentTasks.add(SteadyUtils.getComponentTask(config, c, sql, logger, compInfo, constants))
        );

        executors.put(config.getSid(), executor);
        ExecutorCompletionService<ComponentUnit> completionService = new ExecutorCompletionService<>(executor);
        for (ComponentTask<?> task : componentTasks) {
            completionService.submit(task);
        }
        try {
            // Results are stored as they finish. A failed task stops the loop with an
            // ExecutionException, and its container's entries are not stored.
            for (int i = 0; i < componentTasks.size(); i++) {
                Future<ComponentUnit> result = completionService.take();
                ComponentUnit unit = result.get();
                String currentConName = unit.conName;
                componentsFull.put(currentConName, unit.componentMap);
                pdbInfo.put(currentConName, unit.miscPdbInfo);
                Function<String, Optional<String>> pdbTranslator = SteadyUtils.stateTranslater(config);
                // The translated name gets the same component map and PDB data, unless an entry
                // already exists under that name.
                pdbTranslator.apply(currentConName).ifPresent(
                        newPDBName -> {
                            componentsFull.putIfAbsent(newPDBName, unit.componentMap);
                            pdbInfo.putIfAbsent(newPDBName, unit.miscPdbInfo);
                        }
                );
            }

        } finally {
            executor.shutdown();

        }


        // Must run after all tasks complete, because genComponentsLite reads componentsFull as a
        // whole.
        components.putAll(genComponentsLite());
    }

    public ComponentsInfo getCompInfo() {
        return getCompInfo(false);
    }

    /**
     * includeApp selects componentsFull, which keeps APP-type components; otherwise the filtered
     * components map is used.
     */
    public ComponentsInfo getCompInfo(boolean includeApp) {
        return includeApp ? new ComponentsInfo(compInfo, componentsFull)
                : new ComponentsInfo(compInfo, components);
    }

    // Same as componentsFull, without the APP components
    private Map<String, Map<String, Component>> genComponentsLite() {
        Map<String, Map<String, Component>> map = new HashMap<>();
        for (Map.Entry<String, Map<String, Component>> e1 : componentsFull.entrySet()) {
            // Each filtered per-container map is a new TreeMap in natural key order; the Component
            // objects themselves are shared with componentsFull.
            Map<String, Component> componentMap = new TreeMap<>();
            for (Map.Entry<String, Component> e2 : e1.getValue().entrySet()) {
                Component comp = e2.getValue();
                Component.CompType type = comp.getCompType();
                if (type == Component.CompType.APP) {
                    continue;
                }
                componentMap.put(e2.getKey(), comp);
            }
            map.put(e1.getKey(), componentMap);
        }
        return map;
    }

    public Map<String, MiscPdbInfo> getPdbInfo() {
        return pdbInfo;
    }

    /**
     * The lookup ignores case because pdbInfo is a case-insensitive TreeMap.
     */
    public MiscPdbInfo getPdbInfo(String conName) {
        return pdbInfo.get(conName);
    }

    /**
     * Loads the parameters of each container in parallel, using the parameters bundle for the
     * target version, and records which of them that bundle marks as removed.
     */
    private void initParametersInfo() throws ExecutionException, InterruptedException {
        final ResourceBundle params =
                BootSettings.getOptions().getBundle(ResourceKey.PARAMETERS,
                        Utilities.getFileSuffix(config.getTargetVersion()));
        ExecutorService executor = getExecutor("-steady-param");
        List<ParametersTask<?>> parametersTasks = new ArrayList<>();
        getRunnableContainers().forEach(c ->
                parametersTasks.add(SteadyUtils.getParametersTask(config, c, params, sql, logger, constants, memParameters))
        );

        executors.put(config.getSid(), executor);
        ExecutorCompletionService<ParametersUnit> completionService = new ExecutorCompletionService<>(executor);
        for (ParametersTask<?> task : parametersTasks) {
            completionService.submit(task);
        }
        try {
            for (int i = 0; i < parametersTasks.size(); i++) {
                Future<ParametersUnit> result = completionService.take();
                ParametersUnit pu = result.get();
                // The same bundle serves the tasks and the removal check, so both agree on one
                // target version.
                removedParams.put(pu.conName, listRemovedParameters(pu.parameterMap, params));
                myParameters.put(pu.conName, pu.parameterMap);
                Function<String, Optional<String>> pdbTranslator = SteadyUtils.stateTranslater(config);
                // Unlike the other steps, this one overwrites any existing entry under the
                // translated name, recomputing the removed set for it.
                pdbTranslator.apply(pu.conName).ifPresent(
                        newPDBName -> {
                            removedParams.put(newPDBName, listRemovedParameters(pu.parameterMap, params));
                            myParameters.put(newPDBName, pu.parameterMap);
                        }
                );
            }
        } finally {
            executor.shutdown();

        }
    }

    /**
     * A parameter counts as removed when the bundle has a "removed." key for its name; for
     * example, parameter abc is removed when "removed.abc" exists.
     */
    private Set<String> listRemovedParameters(Map<String, Parameter> parameterInfo, ResourceBundle params) {
        Set<String> removedParams = new HashSet<>();
        for (String key : parameterInfo.keySet()) {
            if (SteadyUtils.containsKey("removed." + key, params)) {
                removedParams.add(key);
            }
        }
        return removedParams;
    }

    /**
     * Stores the platform name in constants. A failure is logged as a warning and rethrown, which
     * aborts the load.
     */
    private void db_platform() throws SQLException {
        final String query = "SELECT platform_name FROM sys.v$database;";
        try {
            constants.put("DB_PLATFORM", sql.simpleQuery(query));
        } catch (SQLException e) {
            logger.warn("Couldn't determine the platform information ", e);
            throw e;
        }
    }

    /**
     * Fills constants in a fixed order: release values first, then version forms, derived flags,
     * database facts and finally the SQL template and PDB list used by the sizing steps.
     */
    private void initConstants() throws CommonException, SQLException {
        if (stopNow) return;
        logger.info(lang.entxt("SDI_M5"));
        LocalDateTime start = LocalDateTime.now();
        // Release constants for the target version are loaded first, so the puts below override
        // any keys they share.
        constants.putAll(new ReleaseConstants(config.getTargetVersion()).getReleaseConstants());
        String DB_VERSION_4_DOTS = getVersion();
        try {
            String[] part = DB_VERSION_4_DOTS.split("\\.");
            String DB_VERSION_3_DOTS = part[0] + "." + part[1] + "." + part[2] + "." + part[3];
            String DB_VERSION_2_DOTS = part[0] + "." + part[1] + "." + part[2];
            String DB_VERSION_1_DOT = part[0] + "." + part[1];
            String DB_VERSION_0_DOTS = part[0];
            constants.put("DB_VERSION_4_DOTS", DB_VERSION_4_DOTS);
            constants.put("DB_VERSION_3_DOTS", DB_VERSION_3_DOTS);
            constants.put("DB_VERSION_2_DOTS", DB_VERSION_2_DOTS);
            constants.put("DB_VERSION_1_DOT", DB_VERSION_1_DOT);
            constants.put("DB_VERSION_0_DOTS", DB_VERSION_0_DOTS);
            // In pre-upgrade stages the database being queried is the source, so its version
            // doubles as the source version.
            if (stage.isPre()) {
                constants.put("SOURCE_VERSION_4_DOTS", DB_VERSION_4_DOTS);
                constants.put("SOURCE_VERSION_3_DOTS", DB_VERSION_3_DOTS);
                constants.put("SOURCE_VERSION_2_DOTS", DB_VERSION_2_DOTS);
                constants.put("SOURCE_VERSION_1_DOT", DB_VERSION_1_DOT);
                constants.put("SOURCE_VERSION_0_DOTS", DB_VERSION_0_DOTS);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            logger.error(lang.entxt("UNEXPECTED_ERR"), ex, lang.txt("UNEXPECTED_ERR"));
        }

        // In post-upgrade stages the database is already the target, so the source version comes
        // from the configuration instead, split the same way.
        if (stage.isPost()) {

            try {

                String SOURCE_VERSION_4_DOTS = config.getSourceVersion();
                String[] part = SOURCE_VERSION_4_DOTS.split("\\.");
                String SOURCE_VERSION_3_DOTS = part[0] + "." + part[1] + "." + part[2] + "." + part[3];
                String SOURCE_VERSION_2_DOTS = part[0] + "." + part[1] + "." + part[2];
                String SOURCE_VERSION_1_DOT = part[0] + "." + part[1];
                String SOURCE_VERSION_0_DOTS = part[0];
                constants.put("SOURCE_VERSION_4_DOTS", SOURCE_VERSION_4_DOTS);
                constants.put("SOURCE_VERSION_3_DOTS", SOURCE_VERSION_3_DOTS);
                constants.put("SOURCE_VERSION_2_DOTS", SOURCE_VERSION_2_DOTS);
                constants.put("SOURCE_VERSION_1_DOT", SOURCE_VERSION_1_DOT);
                constants.put("SOURCE_VERSION_0_DOTS", SOURCE_VERSION_0_DOTS);
            } catch (ArrayIndexOutOfBoundsException ex) {
                logger.error(lang.entxt("UNEXPECTED_ERR"), ex, lang.txt("UNEXPECTED_ERR"));
            }
        }
        // When the high version compares at or above 18, the report shows only its major number;
        // otherwise it shows the full string.
        if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), Integer.toString(18)) >= 0) {
            constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_0_DOTS"));
        } else {
            constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"));
        }

        // Equal high and database versions mark an in-place upgrade.
        if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), DB_VERSION_4_DOTS) == 0) {
            constants.put("DB_INPLACE_UPGRADE", String.valueOf("TRUE"));
        } else {
            constants.put("DB_INPLACE_UPGRADE", String.valueOf("FALSE"));
        }
        constants.put("DB_N_PDBS", String.valueOf(SteadyUtils.get_npdbs(config)));
        constants.put("NUM_PDBS_UPG_IN_PARALLEL",
                String.valueOf(SteadyUtils.num_pdbs_upg_in_parallel(config, logger)));
        constants.put("NUM_PDB_BATCHES_UPG", String.valueOf(SteadyUtils.num_pdb_batches_upg(config, logger)));

        constants.put("CRLF", System.getProperty("line.separator"));
        constants.put("C_STR_MAX",
                "4000");
        // The per-PDB flashback amount that find_recovery_area_info multiplies by Constants.c_kb
        // and by the PDB count.
        constants.put("C_MIN_FLASHBACK_KB_PER_PDB",
                Long.toString(333L * Constants.c_kb));
        constants.put("DB_IS_SE", config.getDbEdition() == DbEdition.SE ? "TRUE" : "FALSE");
        constants.put("DB_EDITION", config.getDbEdition().getPrefix());
        constants.put("ORDIM_TYPE_COUNT", String.valueOf(getOrdimTypeCount()));
        constants.put("DB_BLOCK_SIZE", String.valueOf(getDbBlockSize()));
        constants.put("DB_LOG_MODE", getDBLogMode());
        constants.put("DB_READONLY", getDBReadonly());
        constants.put("TIMEZONE_VERSION", String.valueOf(getTimezoneVersion()));
        constants.put("LCTR_COUNT", String.valueOf(getLCTRCount()));
        // A template that still contains :minArchive; find_archive_dest_info fills it in once the
        // minimum is known.
        constants.put("C_CHECK_ALL_ARCH_DEST_STMT", getArchDestSql());
        // Must be stored before the sizing steps, which test PDB_LIST for "ALL", for CDB$ROOT, and
        // split it on spaces.
        constants.put("PDB_LIST", getPdbList());
        LocalDateTime end = LocalDateTime.now();
        logger.info(lang.entxt("SDI_M8", start.until(end, ChronoUnit.SECONDS), constants));
    }

    /**
     * The database version string. On failure it is logged and rethrown, which ends initConstants
     * before any version key is stored.
     */
    private String getVersion() throws SQLException {

        final String query =
                "select version from sys.v$instance;";
        try {
            return sql.simpleQuery(query);
        } catch (SQLException e) {
            logger.error(lang.entxt("SD_UNKNOWN_VERSION"), e, lang.txt("SD_UNKNOWN_VERSION"));
            throw e;
        }
    }

    /**
     * Returns "ALL" for a non-CDB, or for a CDB where every PDB is selected and the root is
     * included. Otherwise it returns the selected names joined by spaces, for example "CDB$ROOT
     * PDB1 PDB2".
     */
    private String getPdbList() {
        String pdbList;

        if (!config.isCdb()) {
            pdbList = "ALL";
        } else {

            int ucPdbCount = config.getPdbList().size();
            int pdbCountFromCDB = SteadyUtils.get_npdbs(config);

            if ((ucPdbCount == pdbCountFromCDB) && config.isIncludeCDBRoot()) {
                pdbList = "ALL";
            } else {
                pdbList =
                        (config.isIncludeCDBRoot() ? "CDB$ROOT " : "")
                                + config.getPdbList().stream().map(Container::getName)
                                .collect(Collectors.joining(" "));
            }
        }
        logger.info(lang.entxt("SD_PDB_LIST", pdbList));
        return pdbList;
    }


    public Map<String, String> getConstants() {
        return constants;
    }

    public Map<String, Tablespace> getTBInfo(String conName) {
        return tb_info.get(conName);
    }

    public Map<String, Parameter> getMyParameters(String conName) {
        // Unknown containers give an empty map rather than null.
        return myParameters.getOrDefault(conName, Collections.emptyMap());
    }

    public String get_db_log_mode() {
        return db_log_mode;
    }

    public boolean isFlashBackOn() {
        return db_flashback_on;
    }

    public long get_pMinFlashbackLogGen() {
        return pMinFlashbackLogGen;
    }

    public long get_pMinArchiveLogGen() {
        return pMinArchiveLogGen;
    }

    public FlashbackInfo getFlashbackInfo() {
        return flashback_info;
    }

    public List<RSInfo> getRSInfo() {
        return rsInfos;
    }

    public CONFIG getConfig() {
        return config;
    }

    /**
     * Unknown containers give an empty set rather than null.
     */
    Set<String> getRemovedParams(String conName) {
        return removedParams.getOrDefault(conName, Collections.emptySet());
    }

    Map<String, String> getReservedUsersRoles() {
        return reservedUsersRoles;
    }

    Map<String, String> getMandatoryUpgPfileInfo() {
        return mandatoryUpgPfileInfo;
    }

    ArchiveInfo getArchiveInfo() {
        return archive_info;
    }

    RecoveryInfo getRecoveryInfo() {
        return recovery_info;
    }

    /**
     * Callers can poll this while another thread runs loadContext.
     */
    public boolean isProcessing() {
        return processing;
    }

    /**
     * Delegates the decision to SteadyUtils, using the stage's connection.
     */
    public boolean isSDOtoBeInstalled() throws SQLException {
        return SteadyUtils.isSDOtoBeInstalled(config, sql, logger, null);
    }

    /**
     * True only when the target version compares equal to V21, MDSYS owns at least one object, and
     * neither SDO nor LCTR is loaded in the registry.
     */
    public boolean isLCTRtoBeInstalled() throws SQLException {

        if (Utilities.cmpVersions(config.getTargetVersion(), Version.V21, 0) != 0) {
            return false;
        }
        final String mdsysQuery =
                "select count(*) from dba_objects where owner = 'MDSYS' and rownum = 1; ";
        final String sdoQuery =
                "select decode(dbms_registry.is_loaded('SDO'), 1, 1,0) from dual; ";
        final String lctrQuery =
                "select decode(dbms_registry.is_loaded('LCTR'), 1, 1,0) from dual; ";
        try {
            String sdoObject =
                    sql.simpleQuery(mdsysQuery);
            String sdoInstalled =
                    sql.simpleQuery(sdoQuery);
            String lctrInstalled =
                    sql.simpleQuery(lctrQuery);
            // The trims guard against surrounding whitespace in the single-value results.
            if (sdoObject.trim().equals("1") && sdoInstalled.trim().equals("0") && lctrInstalled.trim().equals("0")) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * True only for targets at V23 or later when the registry holds LCTR rows with a status
     * outside the two excluded values.
     */
    public boolean isLCTRtoBeRemoved() {
        if (Utilities.cmpVersions(config.getTargetVersion(), Version.V23, 0) >= 0) {
            return getLCTRCount() > 0;
        }
        return false;
    }


    private int getDbBlockSize() throws SQLException {

        final String query =
                "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";
        return Integer.parseInt(sql.simpleQuery(query));
    }

    private int getTimezoneVersion() throws SQLException {
        final String query = "SELECT version from sys.v$timezone_file;";
        return Integer.parseInt(sql.simpleQuery(query));
    }

    private String getDBLogMode() throws SQLException {
        final String query = "SELECT LOG_MODE from sys.v$database;";
        return sql.simpleQuery(query);
    }

    private String getDBReadonly() throws SQLException {
        final String query = "SELECT open_mode FROM sys.v$database;";
        String db_is_readonly = sql.simpleQuery(query);
        // Any open mode beginning with "READ ONLY" counts as read-only; every other mode gives
        // "FALSE".
        return db_is_readonly.trim().startsWith("READ ONLY") ? "TRUE" : "FALSE";
    }

    /**
     * Runs a PL/SQL block that prints a count of columns using the listed media types. It prints
     * -1 when the dictionary cluster exceeds the block's size limit, and a SQL failure gives 0.
     */
    private int getOrdimTypeCount() {

        final String ordimTypeQuery =
                "    SET SERVEROUTPUT ON;\n"
                        + "DECLARE\n"
                        + "  ordim_type_count NUMBER := -1;\n"
                        + "  size_gb          NUMBER := 0;\n"
                        + "BEGIN\n\n"
                        + "    --find size of c_obj# cluster that includes col$, obj$, tab$\n"
                        + "    BEGIN\n"
                        + "      EXECUTE IMMEDIATE\n"
                        + "        'select round(bytes/1024/1024/1024) from sys.dba_segments\n"
                        + "        where lower(segment_name) = ''c_obj#'' '\n"
                        + "      INTO size_gb;\n"
                        + "    EXCEPTION\n"
                        + "      WHEN OTHERS THEN NULL;\n"
                        + "    END;\n\n"
                        + "    --bug 35819819 - skip query in dba_tab_columns and return -1 "
                        + "    --if c_obj# cluster is > 50 GB\n"
                        + "    IF size_gb <= 50 THEN\n"
                        + "      BEGIN\n"
                        + "        EXECUTE IMMEDIATE\n"
                        + "          'select count(u.table_name) from\n"
                        + "          sys.dba_tab_columns u where u.table_name not in (select\n"
                        + "          object_name from sys.dba_recyclebin) and u.data_type IN\n"
                        + "          (''ORDIMAGE'',''ORDIMAGESIGNATURE'',''ORDAUDIO'',''ORDVIDEO'',\n"
                        + "          ''ORDDOC'',''ORDSOURCE'',''ORDDICOM'',''ORDDATASOURCE'',\n"
                        + "          ''SI_STILLIMAGE'',''SI_COLOR'',''SI_AVERAGECOLOR'',\n"
                        + "          ''SI_POSITIONALCOLOR'',''SI_TEXTURE'',''SI_COLORHISTOGRAM'',\n"
                        + "          ''SI_FEATURELIST'')\n"
                        + "          and (u.data_type_owner IN (''ORDSYS'', ''PUBLIC''))\n"
                        + "          and (u.owner <> ''PM'') and rownum<=1'\n"
                        + "          INTO ordim_type_count;\n"
                        + "      EXCEPTION\n"
                        + "        WHEN OTHERS THEN NULL;\n"
                        + "      END;\n"
                        + "    END IF;\n"
                        + " DBMS_OUTPUT.PUT_LINE(ordim_type_count);\n"
                        + "END;\n"
                        + "/\n";

        try {
            return Integer.parseInt(sql.simpleQuery(ordimTypeQuery));
        } catch (SQLException e) {
            logger.warn("Couldn't determine the ORDIM types used within the database.", e);
            return 0;
        }
    }

    /**
     * A SQL failure is logged as a warning and counts as 0, so isLCTRtoBeRemoved then returns
     * false.
     */
    private int getLCTRCount() {
        final String lctrQuery =
                "select count(*) from sys.registry$ where cid = 'LCTR' "
                        + "and status NOT IN (8, 99); ";
        try {
            return Integer.parseInt(sql.simpleQuery(lctrQuery));
        } catch (SQLException e) {
            logger.warn("Couldn't determine the status of LCTR.", e);
            return 0;
        }
    }

    // ":minArchive" is replaced with the minimum archive log size before use
    private String getArchDestSql() {

        // Picks valid primary destinations, excluding the recovery-area keyword, the recovery-area
        // path, and any disk group with at least :minArchive bytes usable.
        return "SELECT dest_name || '#' || destination || '#' || status "

                + "FROM sys.v$archive_dest "

                + "WHERE  upper(status) = 'VALID' "

                + " AND destination IS NOT NULL " + " AND upper(destination) <> 'USE_DB_RECOVERY_FILE_DEST' "

                + " AND destination NOT IN "

                + "  ((select value from sys.v$parameter "

                + "    where name = 'db_recovery_file_dest' AND value IS NOT NULL) " + "  union "

                + "   (select '+'||name from sys.v$asm_diskgroup "

                + "    where usable_file_mb*1024*1024 >= :minArchive )) " + " AND target='PRIMARY'";
    }

    /**
     * Can be called from another thread. It reaches only the executor currently registered under
     * the SID, and returns quietly when no step has one registered.
     */
    @Override
    public void stopNow() {
        this.stopNow = true;
        logger.info("Stopping steady data as per request");
        ExecutorService executorService = executors.get(config.getSid());
        if (executorService == null) return;
        logger.info("Stopping for " + config.getSid());
        // shutdownNow keeps queued tasks from starting and interrupts the running ones; the flag
        // set above stops the loader between steps.
        executorService.shutdownNow();
        logger.info("is shutdown " + executorService.isShutdown());
        logger.info("is terminated " + executorService.isTerminated());
    }

    /**
     * Replaces the configuration used by later loads and queries, including the SID under which
     * executors are registered.
     */
    public void setConfig(CONFIG config) {
        this.config = config;
    }

    // Outside plugin mode, a CDB always includes its root container
    private List<Container> getRunnableContainers() {
        // A copy, so adding the root never changes the configuration's own list.
        List<Container> containerList = new ArrayList<>(config.getContainerList());
        if (!isForPlugin) {
            if (config.isCdb() && !containerList.contains(Constants.CDBROOT_CONTAINER)) {
                containerList.add(Constants.CDBROOT_CONTAINER);
            }
        }
        return containerList;
    }

    /**
     * CDBs get a fixed pool of POOL_SIZE threads, since they have several containers to load; a
     * non-CDB gets one thread. Thread names start with the SID plus the given extension.
     */
    private ExecutorService getExecutor(String prefixExtension) {
        ThreadFactory threadFactory = Utilities.threadPoolFactory(config.getSid() + prefixExtension);
        return config.isCdb()
                ? Executors.newFixedThreadPool(POOL_SIZE, threadFactory)
                : Executors.newSingleThreadExecutor(threadFactory);
    }








}
