/*
 * Clones one source database into the target CDB. call() first counts PDBs of the clone's name in
 * the target CDB root. When there are none, it builds a CREATE PLUGGABLE DATABASE statement, runs
 * it with any keystore replacements, appends the statement and output to a per-clone log, and then
 * raises any error found in the output. Either way, the clone is then registered with the refresh
 * orchestrator and a pulse is sent. Each clone logs to its own appender, which shares the local
 * and incident loggers of the job's logger.
 */
package oracle.upgrade.autoupgrade.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.clonepdb.AutoPDBRefreshOrchestrator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4016;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreAliasHelper;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.io.SQLExceptionProcessor;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Clones one database (a non-CDB or a PDB) over its db link into a new PDB of the target CDB:
 * refreshable when its db link says so, copying the files as the configuration of the container
 * says, and opening its TDE keystore with the keystore password of the target CDB when the source
 * uses TDE. A clone already in the target CDB (a resumed job) is not created again.
 */
public class DatabaseCloner extends BackBone implements Callable<Void> {

    /**
     * Used as the source when the clone comes from a non-CDB, so the statement reads "from
     * NON$CDB" followed directly by the db link text.
     */
    private static final String NON_CDB = "NON$CDB";

    private final ClonedDB clonedDB;
    private final UpgradeConfig uc;
    private final AutoPDBRefreshOrchestrator refreshOrchestrator;
    private final String logFile;
    private final UpgLogger cloneLogger;
    private final Language lang = Language.getInstance();

    private DatabaseCloner(ClonedDB clonedDB, UpgradeConfig uc, AutoPDBRefreshOrchestrator refreshOrchestrator,
                           String logsBase, int jobId) {
        super(jobId);
        this.clonedDB = clonedDB;
        this.uc = uc;
        this.refreshOrchestrator = refreshOrchestrator;
        // Lower-cases the name and turns any character outside a-z, 0-9, _, $ and # into an
        // underscore, so "Sales-1" becomes "clone_sales_1". The SQL log and the logger appender
        // both use this base.
        final String baseName = "clone_" + clonedDB.getName().toLowerCase().replaceAll("[^a-z0-9_$#]", "_");
        this.logFile = logsBase + Constants.FILE_SEP + baseName + ".log";
        // Relies on the inherited logger being set by super(jobId); the new logger takes its debug
        // setting and shares its local and incident loggers.
        this.cloneLogger = new UpgLoggerBuilder(logsBase)
                .newAppender(baseName + "_autoupgrade.log")
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();
    }

    /**
     * @param clonedDB            the database to clone
     * @param uc                  configuration of the job
     * @param refreshOrchestrator refreshes the clone once created
     * @param logsBase            folder of the logs of the clone
     * @param jobId               job id
     * @return the cloner
     */
    public static DatabaseCloner newInstance(ClonedDB clonedDB, UpgradeConfig uc,
                                             AutoPDBRefreshOrchestrator refreshOrchestrator, String logsBase,
                                             int jobId) {
        return new DatabaseCloner(clonedDB, uc, refreshOrchestrator, logsBase, jobId);
    }

    @Override
    public Void call() throws AutoUpgException {
        cloneLogger.info(lang.entxt("START"));
        // The finally block stops the stage logger whether the clone is created, skipped or fails.
        try {
            // A clone that already exists means a resumed job; creating it again would fail on the
            // duplicate name, so creation is skipped but the rest still runs.
            if (cloneExists()) {
                cloneLogger.info(lang.entxt("CLONE_EXISTS", clonedDB.getName(), uc.getTargetCdb()));
            } else {
                updateMessage(lang.txt("CLONE_CREATING", clonedDB.getName()));
                createClone();
                cloneLogger.infoBoth("CLONE_CREATED", clonedDB.getName(), uc.getTargetCdb());
            }
            // Registration happens in both branches, so a resumed clone is still refreshed.
            refreshOrchestrator.register(clonedDB);
            pulse();
            cloneLogger.info(lang.entxt("END"));
            return null;
        } finally {
            cloneLogger.stopStageLogger();
        }
    }

    private boolean cloneExists() throws AutoUpgException {
        try {
            // Runs in CDB$ROOT and compares names case-insensitively. Single quotes are doubled so
            // the name stays inside the literal, e.g. O'B becomes 'O''B'.
            final String count = ExecuteSql.execFromTargetCDB(cloneLogger, uc).simpleQuery("CDB$ROOT", String.format(
                    "select count(*) from sys.v$pdbs where upper(name) = upper('%s');",
                    clonedDB.getName().replace("'", "''")));
            // A null result or a trimmed "0" means no clone; any other count counts as existing.
            return count != null && !count.trim().equals("0");
        } catch (SQLException e) {
            throw new UPG4016(e);
        }
    }

    private void createClone() throws AutoUpgException {
        // Filled by getCreateStatement and passed to executeSQL, so &pw is resolved from the
        // keystore alias instead of being written into the statement.
        final List<SqlplusReplacement> replacements = new ArrayList<>();
        final String statement = getCreateStatement(replacements);
        // Gets each output line through the consumer below. Its collected error is thrown only
        // after writeLog, so the log keeps the failing output.
        final SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(uc, cloneLogger, statement, null);
        try {
            final String output = TDEUtils.executeSQL(uc, Collections.singletonList(statement), replacements,
                    Collections.singletonList((Consumer<String>) sqlProcessor::process), "CDB$ROOT",
                    ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET_CDB), cloneLogger);
            writeLog(statement, output);
            sqlProcessor.throwFoundException();
        } catch (SQLException | IOException e) {
            throw new UPG4016(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new UPG4016(e);
        } catch (AutoUpgException e) {
            throw e;
        } catch (CommonException e) {
            throw AutoUpgException.convertToUpgrade(e);
        }
    }

    /**
     * @param replacements gets the keystore variables the statement uses
     * @return the CREATE PLUGGABLE DATABASE statement of the clone
     */
    String getCreateStatement(List<SqlplusReplacement> replacements) {
        final String source = clonedDB.isNonCDB() ? NON_CDB : clonedDB.getRemoteDbName();
        // Double quotes are stripped from the name so it cannot close the quoted identifier. For
        // example, PDB1 from a non-CDB gives: create pluggable database "PDB1" from NON$CDB
        // followed by the link.
        final StringBuilder sb = new StringBuilder(String.format("create pluggable database \"%s\" from %s%s",
                clonedDB.getName().replace("\"", ""), source, clonedDB.getDbLink().getSqlLink()));
        // Empty when the clone has no container or the options map has no entry for it, because
        // map turns a null into empty.
        final Optional<PDBOptions> pdbOptions = clonedDB.getContainer(uc).map(this::pdbOptions);
        // The file name convert clause is appended only when a conversion option exists and its
        // value is not "N/A".
        pdbOptions.filter(options -> options.getConversionOption() != null)
                .map(options -> options.getConversionOption().getFileNameConvert())
                .filter(convert -> !convert.equals("N/A"))
                .ifPresent(convert -> sb.append(' ').append(convert));
        // A parallel clause of 0 or less adds nothing; 4 adds " parallel 4".
        pdbOptions.filter(options -> options.getPdbParallelClause() > 0)
                .ifPresent(options -> sb.append(" parallel ").append(options.getPdbParallelClause()));
        if (AutoPDBRefreshOrchestrator.isRefreshable(clonedDB)) {
            sb.append(" refresh mode manual");
        }
        // TDE is checked under both the clone's new name and the remote name.
        if (TDEUtils.sourceHasTde(getJob(), clonedDB.getName())
                || TDEUtils.sourceHasTde(getJob(), clonedDB.getRemoteDbName())) {
            // Adds a placeholder, not a password. The replacement maps &pw to the alias of the
            // target CDB's TDE password, e.g. "... parallel 4 refresh mode manual keystore
            // identified by &pw;".
            sb.append(" keystore identified by &pw");
            replacements.add(SqlplusReplacement.keystoreReplacement("&pw",
                    KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, uc.getTargetCdb(), null)));
        }
        return sb.append(';').toString();
    }

    private PDBOptions pdbOptions(Container container) {
        return uc.getPdbOptionMap().get(container);
    }

    private void writeLog(String statement, String output) {
        final Path path = Paths.get(logFile);
        try {
            // CREATE with APPEND keeps the output of earlier attempts in the same file.
            Files.write(path, (statement + Constants.NEW_LINE + output).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed log write only warns and does not fail the clone.
            cloneLogger.warn(lang.entxt("CLONE_LOG_WRITE_FAILED", logFile, e.getMessage()));
        }
    }
}
