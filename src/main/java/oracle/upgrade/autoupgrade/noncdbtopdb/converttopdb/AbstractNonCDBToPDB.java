package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3011;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.TdeContext;
import oracle.upgrade.commons.io.SQLExceptionProcessor;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Base of the steps that turn a non-CDB, or a PDB that is unplugged, into a PDB of the target
 * CDB: the job, its configuration and logger, the container and its names, and the access to the
 * source database and to the target CDB.
 */
public abstract class AbstractNonCDBToPDB extends BackBone {

    private final NonCDBToPDBProperties nonCDBToPDBProperties;

    /** Configuration of the job. */
    protected final UpgradeConfig upgcfg;

    /** Logger of the step (the logger of the stage that runs it). */
    protected final UpgLogger upgLogger;

    /** True when a PDB of a source CDB is unplugged (not a non-CDB converted). */
    protected final boolean isUnplugCase;

    /** The PDB in the source CDB for the unplug cases; null for a non-CDB. */
    protected final String conName;

    /** Name of the PDB in the target CDB. */
    protected final String targetPdbName;

    /** True when the source database is a RAC database. */
    protected final boolean isRAC;

    protected AbstractNonCDBToPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(Objects.requireNonNull(AutoUpgradeMain.jobsTable.get(nonCDBToPDBProperties.getJobId())),
                nonCDBToPDBProperties.getLogger());
        this.nonCDBToPDBProperties = nonCDBToPDBProperties;
        this.upgcfg = nonCDBToPDBProperties.getUc();
        this.upgLogger = nonCDBToPDBProperties.getLogger();
        this.isUnplugCase = upgcfg.getWorkOption().isUnplug()
                && TDEUtils.containerIsPdb(nonCDBToPDBProperties.getContainer());
        this.conName = isUnplugCase ? nonCDBToPDBProperties.getConName() : null;
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        this.isRAC = upgcfg.getRACInfo() != null && upgcfg.getRACInfo().getDbType() == DBType.RAC;
    }

    /**
     * The work of the step.
     *
     * @throws CommonException when the step fails
     */
    public abstract void action() throws CommonException;

    public NonCDBToPDBProperties getNonCDBToPDBProperties() {
        return nonCDBToPDBProperties;
    }

    /**
     * @return key of the container in the context of the job
     */
    String getContextKey() {
        return nonCDBToPDBProperties.getConName();
    }

    /**
     * Works out the TDE context of the container and keeps it in the job, so a resumed job finds
     * it.
     *
     * @return the TDE context
     * @throws UPG3011 when the TDE state of the container can not be read
     */
    TdeContext loadTdeContext() throws UPG3011 {
        final Optional<TdeContext> context = TDEUtils.getTdeContext(upgcfg, nonCDBToPDBProperties.getContainer(),
                upgLogger);
        if (!context.isPresent()) {
            throw new UPG3011();
        }
        saveToConName(getContextKey(), ContextValues.tde_details_source, context.get());
        return context.get();
    }

    /**
     * @return the TDE context of the container, as kept in the job (see {@link AddTDEJobContext}),
     *     else worked out now
     * @throws UPG3011 when the TDE state of the container can not be read
     */
    TdeContext requireTdeContext() throws UPG3011 {
        final Optional<Object> saved = getFromConName(getContextKey(), ContextValues.tde_details_source);
        if (saved.isPresent() && saved.get() instanceof TdeContext) {
            return (TdeContext) saved.get();
        }
        return loadTdeContext();
    }

    /**
     * @return the TDE context of the container, as {@link #requireTdeContext()} gives it
     * @throws IllegalStateException when the TDE state of the container can not be read
     */
    protected TdeContext getTdeContext() {
        try {
            return requireTdeContext();
        } catch (UPG3011 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @param targetCdb true for the target CDB, false for the source database
     * @return the database to work on
     */
    protected Database getDatabase(boolean targetCdb) {
        final String stageName = this.getJob().getStageName();
        return targetCdb ? Database.useTargetCDB(upgLogger, upgcfg, stageName)
                : Database.useSource(upgLogger, upgcfg, stageName);
    }

    /**
     * @param targetCdb true for the target CDB, false for the source database
     * @return the SQL runner of that database
     */
    protected ExecuteSql getExecuteSql(boolean targetCdb) {
        return targetCdb ? ExecuteSql.execFromTargetCDB(upgLogger, upgcfg)
                : ExecuteSql.execFromSource(upgLogger, upgcfg);
    }

    /**
     * @param selectDB a database of the job
     * @return the SQL runner of that database
     */
    protected ExecuteSql getExecuteSql(ExecutionEnv.SelectDB selectDB) {
        return ExecuteSql.execFromSelectDB(upgLogger, upgcfg, selectDB);
    }

    /**
     * Deletes a file left by an earlier run; a failure is only logged, the database overwrites
     * or reports it.
     *
     * @param path the file
     */
    protected void deleteFileLogException(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException | SecurityException e) {
            upgLogger.warn(lang.entxt("NCDB_DELETE_FILE_FAILED", path, e.getMessage()));
        }
    }

    /**
     * Creates the folder of the conversion files if missing.
     */
    protected void createConversionDir() {
        try {
            Files.createDirectories(java.nio.file.Paths.get(nonCDBToPDBProperties.getConversionDir()));
        } catch (IOException e) {
            upgLogger.warn(lang.entxt("NCDB_CREATE_DIR_FAILED", nonCDBToPDBProperties.getConversionDir(),
                    e.getMessage()));
        }
    }

    /**
     * Runs statements whose text names keystore secrets through variables (see
     * {@link TDEUtils#executeSQL}) and raises the first error their output reports.
     *
     * @param statements   the statements
     * @param replacements the variables and the keystore aliases of their secrets
     * @param container    container to run in, null for the database or the root
     * @param selectDB     the database to run in
     * @return the output, secrets masked
     * @throws AutoUpgException when SQL*Plus can not be run or a secret can not be read
     * @throws SQLException     the first error the output reports
     */
    protected String executeWithSecrets(List<String> statements, List<SqlplusReplacement> replacements,
                                        String container, ExecutionEnv.SelectDB selectDB)
            throws AutoUpgException, SQLException {
        final SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(
                upgcfg, upgLogger, String.join(oracle.commons.context.Constants.NEW_LINE, statements), container);
        try {
            final String output = TDEUtils.executeSQL(upgcfg, statements, replacements,
                    Collections.singletonList((Consumer<String>) sqlProcessor::process), container,
                    getExecuteSql(selectDB).getEnv(), upgLogger);
            upgLogger.info(output);
            sqlProcessor.throwFoundException();
            return output;
        } catch (IOException ioe) {
            throw new UPG3000(ioe);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new UPG3000(ie);
        } catch (AutoUpgException ae) {
            throw ae;
        } catch (CommonException ce) {
            final AutoUpgException ae = AutoUpgException.convertToUpgrade(ce);
            ProgressManager.processAuException(this, logger, ae, ae.getMessage());
            throw ae;
        }
    }
}
