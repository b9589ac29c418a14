/*
 * Produces the XML description of a non-CDB, or of a plugged-in PDB, for conversion. It uses
 * DBMS_PDB.DESCRIBE, or it unplugs and drops the PDB. In read-only mode, action first exports TDE
 * keys and records the saved PDB state. It then shuts the database, across all RAC instances for
 * sameverpdb. When needed it mounts, flushes redo to standbys and stores the checkpoint SCN, then
 * reopens read-only and captures the GUID. The describe or unplug follows, and the database is
 * shut again unless it was unplugged. The flush leaves a STOP stage and the SCN in the job cache,
 * and ReuseASMDataFiles reads them to pause the job.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.security.SetProtection;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2004;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3001;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.io.SQLExceptionProcessor;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.PDBStateInfo;

/**
 * Step to perform the describe using DBMS_PDB.DESCRIBE on non-CDB database.
 *
 */
public class PerformDescribe extends AbstractNonCDBToPDB implements DrainStep {
    /**
     * Output path for both the describe and the unplug. execDescriptionSQL deletes any existing
     * file here before writing.
     */
    private final String xmlDescFullPath;
    private final String tdeKeysFullPath;
    private final boolean useReadOnlyMode;
    private final boolean useUnplug;
    private final String dbTarget;
    /**
     * Resolved when the object is built, so construction fails with IllegalStateException when
     * JobsMonitor offers no SetProtection.
     */
    private final SetProtection setProtection = JobsMonitor.getInstanceOrElse()
            .getSetProtection().orElseThrow(IllegalStateException::new);
    /*
     * true when the source version at conversion is at least 12.2
     */
    private final boolean useTde122Syntax;
    /**
     * When true, action stops right after the key export.
     */
    private final boolean unplugRelocate;
    /**
     * Filled by getUnplugCodeString only when the XML must be encrypted, then passed to
     * TDEUtils.executeSQL in unplugSQL. Entries are appended on each call and never cleared.
     */
    private final List<SqlplusReplacement> sqlReplacements = new ArrayList<>();

    public PerformDescribe(NonCDBToPDBProperties nonCDBToPDBProperties, boolean useReadOnlyMode) {
        super(nonCDBToPDBProperties);
        this.xmlDescFullPath = nonCDBToPDBProperties.getXmlDescFullPath();
        this.tdeKeysFullPath = nonCDBToPDBProperties.getTdeKeysFullPath();
        this.useReadOnlyMode = useReadOnlyMode;

        final boolean dropPdb = !upgcfg.getPdbOptions(this.getNonCDBToPDBProperties()
                .getContainer()).isKeepSourcePdb();
        // Unplug replaces describe only for the unplug case in read-only mode when the source PDB
        // is not kept. If keepSourcePdb is true, dropPdb is false and the describe path runs
        // instead.
        this.useUnplug = isUnplugCase && useReadOnlyMode && dropPdb;

        // Container name for the unplug case, otherwise the instance SID. Shutdowns, state queries
        // and the GUID query all run against it.
        this.dbTarget = this.isUnplugCase ? conName : upgcfg.getSID();
        this.useTde122Syntax = TDEUtils.sourceVersionAtConversionIsMin122(upgcfg);
        this.unplugRelocate = upgcfg.getWorkOption() == WorkOption.unplugRelocate;
    }

    @Override
    public void action() throws AutoUpgException {

        this.updateMessageAndDetails(getMessage(),
                lang.txt("EXECUTING_DESCRIBE", xmlDescFullPath));
        upgLogger.info(
                lang.entxt("EXECUTING_DESCRIBE_DETAILS", xmlDescFullPath, useUnplug, useReadOnlyMode, isRAC));
        if (useReadOnlyMode) {
            // Keys are exported while the database is still open, before any shutdown below.
            execCode(this::exportTDEKeys);
            if (unplugRelocate) {
                // For unplugRelocate, the key export is the only work done: no shutdown, reopen,
                // describe or unplug follows.
                return; // no need to open database in case unplugRelocate
            }
            if (isUnplugCase) {
                // The saved state must be read before shutdown, while dba_pdb_saved_states can
                // still be queried on dbTarget.
                execCode(this::savePdbStateToContext);
            }
            // The cluster-wide stop and disable apply only to RAC with the sameverpdb work option.
            // Every other case takes the single shutDb path.
            if ((isRAC) && (upgcfg.getWorkOption() == WorkOption.sameverpdb)) {
                upgLogger.info(lang.entxt("SHUTTING_DOWN_DB_RAC", dbTarget));
                shutDbRAC(dbTarget);
                upgLogger.info(lang.entxt("RAC_IS_STOPPED"));
                pulse();

                upgLogger.info(lang.entxt("DISABLING_RAC", dbTarget));
                disableRAC(dbTarget);
                upgLogger.info(lang.entxt("RAC_IS_DISABLED", dbTarget));
            } else {
                upgLogger.info(lang.entxt("SHUTTING_DOWN_DB", dbTarget));
                shutDb(dbTarget);
                upgLogger.info(lang.entxt("DATABASE_IS_CLOSED"));
            }

            pulse();
            // Same condition that ReuseASMDataFiles uses to decide whether to pause. The STOP
            // stage it reads is only written here.
            final boolean requiredFlush = !upgcfg.getStandbyPdbSet().isEmpty()
                    && (upgcfg.getWorkOption().isNonCDBConverison());
            if (requiredFlush) {
                // The database is mounted rather than opened, so the redo flush and the
                // datafile-header SCN query run before any read-only open.
                mountNonCDBDatabase();
                // flush to all standbys before opening PD in RO
                flush();
                // STOP tells ReuseASMDataFiles to print the SCN and stop the job on its first run.
                saveToCache(ContextValues.stopAutoUpgrade, ReuseDataFileStage.STOP);
            }
            // After a flush the database is already mounted, so the mount step is skipped. With
            // requiredFlush true, restart gets false and opens from mount.
            restart(!requiredFlush);
            // Runs after the reopen, because the GUID query needs an open database.
            this.setGuidInContext();
            pulse();
        }

        if (useUnplug) {
            execCode(this::unplugSQL);
        } else {
            execCode(this::execDescriptionSQL);
        }

        pulse();
        // The unplug path dropped the PDB, so only the describe path needs the database shut
        // afterwards.
        if (useReadOnlyMode && !useUnplug) {
            upgLogger.info(lang.entxt("SHUTTING_DOWN_DB", dbTarget));
            shutDb(dbTarget);
            upgLogger.info(lang.entxt("DATABASE_IS_CLOSED"));
            pulse();
        }
        updateDetails(lang.txt("END_DESCRIBE"));
        upgLogger.info(lang.entxt("END_DESCRIBE"));
    }

    /**
     * Flush log to all standbys and generate SCN
     */
    private void flush() throws UPG2004 {
        logger.info(lang.entxt("FLUSH_START"));
        // Lists valid standby destinations. Each one gets its own FLUSH REDO below.
        final String destinationQuery = "SELECT destination FROM sys.v$archive_dest WHERE status = 'VALID' AND target = 'STANDBY';";
        ExecuteSql db = getExecuteSql(false);
        List<String> destinationResult;
        try {
            destinationResult = db.quickSQL(destinationQuery);
            // With no standby destination the flush cannot reach any standby, so the step fails
            // with UPG2004. A fresh Exception serves as the cause.
            if (destinationResult.isEmpty()) {
                throw new UPG2004(new Exception(),
                        lang.entxt("FLUSH_DESTINATION_EMPTY", this.job.getJobId()));
            }
        } catch (SQLException e) {
            throw new UPG2004(e, lang.entxt("FLUSH_DESTINATION_ERROR", this.job.getJobId(), destinationQuery));
        }
        logger.info(lang.entxt("FLUSH_DESTINATION_RESULT", this.job.getJobId(), destinationResult.toString()));
        final String flushCommand = "ALTER SYSTEM FLUSH REDO TO";
        String completeQuery;
        for (String destination : destinationResult) {
            // For destination stby this builds "ALTER SYSTEM FLUSH REDO TO stby NO CONFIRM
            // APPLY;". The first failure stops the loop and the remaining destinations are not
            // flushed.
            completeQuery = String.format("%s %s NO CONFIRM APPLY;", flushCommand, destination);
            logger.info(lang.entxt("FLUSH_COMMAND", this.job.getJobId(), completeQuery));
            try {
                db.quickSQL(completeQuery);
            } catch (SQLException e) {
                throw new UPG2004(e, lang.entxt("FLUSH_COMMAND_ERROR", this.job.getJobId(), completeQuery));
            }
        }

        String scnNumberQuery;
        logger.info(lang.entxt("FLUSH_SCN_QUERY", this.job.getJobId()));
        // Reads the checkpoint SCN of datafile 1 after the flush. It is cached as dg_scn for
        // ReuseASMDataFiles to print.
        scnNumberQuery = "SELECT CHECKPOINT_CHANGE# FROM sys.v$datafile_header WHERE file#=1;";
        String scnNumber;
        try {
            scnNumber = db.simpleQuery(scnNumberQuery);
            logger.infoBoth("FLUSH_SCN", scnNumber, upgcfg.getSID(), this.job.getJobId());
            this.saveToCache(ContextValues.dg_scn, scnNumber);
        } catch (SQLException e) {
            throw new UPG2004(e, lang.entxt("FLUSH_SCN_ERROR", this.job.getJobId()));
        }
    }

    /**
     * Mount non-CDB database
     * @throws AutoUpgException
     *             wrapper for exception thrown by the database
     */
    private void mountNonCDBDatabase() throws AutoUpgException {
        Database db = this.getDatabase(false);
        db.mountDatabase();
    }

    /**
     * Open non-CDB database in read-only or opens the PDB in read-only for unplug
     * cases.
     * @param isMountStepRequired mean if we should call again mount.
     * @throws AutoUpgException
     *             wrapper for exception thrown by the database
     */
    private void restart(boolean isMountStepRequired) throws AutoUpgException {
        // On the unplug path nothing is reopened here; unplugSQL runs next without an open step.
        if (this.useUnplug) {
            return;
        }
        if (isUnplugCase) {
            this.startContainerInReadOnly();
        } else {
            this.startNonCDBReadOnly(isMountStepRequired);
        }
    }

    /**
     * Open pulgged in database in read-only
     * @throws AutoUpgException
     *             wrapper for exception thrown by the database
     */
    private void startContainerInReadOnly() throws AutoUpgException {
        Database db = this.getDatabase(false);
        // The source keystore is opened before the forced read-only open of the PDB.
        new OpenKeyStore(this.getNonCDBToPDBProperties(),
                ExecutionEnv.SelectDB.SOURCE).executeStep();
        upgLogger.info(lang.entxt("STARTING_PDB_RO"));
        // For conName SALES this gives alter pluggable database "SALES" open read only force
        // followed by whatever getAllInstances returns, verbatim.
        final String openReadOnly = String.format("alter pluggable database \"%s\" %s %s;",
                conName, "open read only force", db.getAllInstances());
        this.execCode(() -> this.getExecuteSql(false).quickSQL(openReadOnly));
    }

    /**
     * Open non-CDB database in read-only
     * @throws AutoUpgException
     *             wrapper for exception thrown by the database
     */
    private void startNonCDBReadOnly(boolean includeMountStep) throws AutoUpgException {
        Database db = this.getDatabase(false);
        DBStatus dbStatus = db.getDbStatus();
        // An already open database is left as it is and only logged, whatever its open mode.
        if (dbStatus.isOpen()) {
            upgLogger.info(lang.entxt("PD_M2", dbTarget, dbStatus.getColumnVal()));
            return;
        }
        // true when the database was fully shut; false when the flush path left it mounted, so
        // only the open is needed.
        if (includeMountStep) {
            db.openDBReadOnly(this.getJob(), targetPdbName);
        } else {
            db.openDBReadOnlyOnMount(this.getJob(), targetPdbName);
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("EXECUTING_DESCRIBE_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @FunctionalInterface
    private interface CodeExecutionSupplier {
        void runCode() throws AutoUpgException, SQLException;

    }

    /**
     * Run a code and translate SQLException to AutoUpgException.
     * @param codeToRun
     *            code to execute
     * @throws AutoUpgException
     *             wrapper for exception thrown by the database
     */
    private void execCode(CodeExecutionSupplier codeToRun) throws AutoUpgException {
        // Only SQLException is translated, into UPG3001 carrying the ORA error code.
        // AutoUpgException passes through unchanged.
        try {
            codeToRun.runCode();
        } catch (SQLException ee1) {
            throw new UPG3001(ee1, lang.entxt("DATABASE_ERROR", ee1.getErrorCode()));
        }
    }

    /**
     * Runs the DBMS_PDB.DESCRIBE PLSQL anonymous block to create a non-CDB
     * description XML file.
     * @throws SQLException
     *             Any error that DBMS_PDB.DESCRIBE might throw
     */
    void execDescriptionSQL() throws SQLException {
        upgLogger.info(lang.entxt("PERFORMING_DESCRIBE", dbTarget, xmlDescFullPath));
        // The old file is removed and the path is registered with setProtection before
        // DBMS_PDB.DESCRIBE writes it in the conName session.
        deleteFileLogException(Paths.get(xmlDescFullPath));
        setProtection.addPath(this.getJob(), Paths.get(xmlDescFullPath), true);
        this.getExecuteSql(false).quickSQL(conName, getDescriptorFileCreationString());
    }

    /**
     * @return String to create descriptor file
     */
    private String getDescriptorFileCreationString() {
        // For path /u01/noncdb.xml this returns "exec dbms_pdb.describe(pdb_descr_file =>
        // '/u01/noncdb.xml');".
        return String.format("exec dbms_pdb.describe(pdb_descr_file => '%s');", xmlDescFullPath);
    }

    /**
     * Unplugs the PDB into the description XML file and drops it keeping its
     * datafiles.
     * @throws AutoUpgException
     *             exception occurs
     * @throws SQLException
     *             Session exception
     */
    private void unplugSQL() throws AutoUpgException, SQLException {

        upgLogger.info(lang.entxt("PERFORMING_UNPLUG", dbTarget, xmlDescFullPath));
        final List<String> sqlStrings = getUnplugCodeString();

        try {
            // The processor is given both statements joined by newlines. It scans the output, and
            // throwFoundException raises whatever error it recorded there.
            final SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(
                    upgcfg, upgLogger, String.join(Constants.NEW_LINE, sqlStrings), null);

            // Run the unplug statements...
            final String output = TDEUtils.executeSQL(upgcfg,
                    sqlStrings, this.sqlReplacements,
                    Collections.singletonList((Consumer<String>) sqlProcessor::process),
                    null, this.getExecuteSql(false).getEnv(), upgLogger);

            upgLogger.info(output);
            sqlProcessor.throwFoundException();

        } catch (IOException ioe) {
            throw new UPG3000(ioe);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and the interrupt is rethrown as SQLException, which
            // execCode then turns into UPG3001.
            Thread.currentThread().interrupt();
            throw new SQLException(ie);
        } catch (CommonException ce) {
            // Library errors are converted, reported to the progress manager, and then rethrown.
            final AutoUpgException ae = AutoUpgException.convertToUpgrade(ce);
            ProgressManager.processAuException(this, logger, ae, ae.getMessage());
            throw ae;
        }
    }

    /**
     * Generates the unplug statement
     * @return Unplug String
     */
    private List<String> getUnplugCodeString() {
        final String encryptClause;
        // Encryption uses the &secret placeholder. The added replacement maps it to the TARGET_CDB
        // keystore secret alias, so the secret never appears in the statement text.
        if (this.getTdeContext().isXmlEncryptRequired(useTde122Syntax)) {
            encryptClause = "encrypt using &secret";
            this.sqlReplacements.add(SqlplusReplacement.keystoreReplacement("&secret",
                    this.getTdeContext().getAliasHelper(upgcfg)
                            .getAlias(PasswordGroup.SECRET, ExecutionEnv.SelectDB.TARGET_CDB)));
        } else {
            encryptClause = "";
        }

        // Order matters: the unplug must write the XML before the drop. With keep datafiles the
        // files stay in place for the plug-in. For PDB1 without encryption, the first line is
        // "alter pluggable database PDB1 unplug into '<path>' ;".
        return Arrays.asList(
                String.format("alter pluggable database %s unplug into '%s' %s;",
                        conName, xmlDescFullPath, encryptClause),
                String.format("drop pluggable database %s keep datafiles;",
                        conName));
    }

    /**
     * Extracts all key values needed to open PDB at authentication based on source
     * database.
     * @throws AutoUpgException
     *             occurs issue with AutoUpgException (probably on key store)
     * @throws SQLException
     *             can occurs with key exporting
     */
    private void exportTDEKeys() throws AutoUpgException, SQLException {
        // When no export is required the method returns before touching the keys file.
        if (!this.getTdeContext().isKeyExportRequired(upgcfg, this.getNonCDBToPDBProperties()
                .getContainer(), upgLogger)) {
            return;
        }

        deleteFileLogException(Paths.get(tdeKeysFullPath));

        upgLogger.infoBoth("EXPORTING_KEYS", upgcfg.getSID(), tdeKeysFullPath);
        final String exportKey = getTDEKeyExportCodeString();
        setProtection.addPath(this.getJob(), Paths.get(tdeKeysFullPath), true);
        // Before 12.2 the source keystore is opened explicitly. With 12.2 syntax, FORCE KEYSTORE
        // in the statement takes its place.
        if (!useTde122Syntax) {
            new OpenKeyStore(this.getNonCDBToPDBProperties(),
                    ExecutionEnv.SelectDB.SOURCE).executeStep();
        }
        try {
            final SQLExceptionProcessor sqlProcessor = new SQLExceptionProcessor(
                    upgcfg, upgLogger, exportKey, conName);

            // Run the export key tool...
            final String output = TDEUtils.executeSQL(upgcfg,
                    Collections.singletonList(exportKey),
                    this.getTdeContext().getAliasHelper(upgcfg)
                            .secretThenDb(ExecutionEnv.SelectDB.SOURCE),
                    Collections.singletonList((Consumer<String>) sqlProcessor::process), conName,
                    this.getExecuteSql(false).getEnv(), upgLogger);

            upgLogger.info(output);
            sqlProcessor.throwFoundException();

        } catch (IOException ioe) {
            throw new UPG3000(ioe);
        } catch (InterruptedException ie) {
            // Unlike unplugSQL, the interrupt is not rethrown here; the method returns after
            // restoring the flag.
            Thread.currentThread().interrupt();
        } catch (CommonException ce) {
            final AutoUpgException ae = AutoUpgException.convertToUpgrade(ce);
            ProgressManager.processAuException(this, logger, ae, ae.getMessage());
            throw ae;
        }
    }

    /*
    Get the saved PDB state and save it to context so that later steps can
    determine whether the PDB was in OPEN MIGRATE mode.
     */
    private void savePdbStateToContext() throws SQLException {
        final String dbSep = "#";
        // Joins state and restricted with '#'. A row "OPEN READ ONLY#NO" maps to OPEN, READ_ONLY,
        // ALLOWED.
        final String savedStateSql = String.format(
                "select state || '%s' || restricted from dba_pdb_saved_states where con_name = upper('%s');",
                dbSep, dbTarget);
        final String savedStateResult = this.getExecuteSql(false).simpleQuery(dbTarget, savedStateSql);
        // A null result means no saved state row, so nothing is stored in the context.
        if (savedStateResult == null) return;
        // Limit -1 keeps trailing empty fields, so "OPEN#" still splits into two elements.
        final String[] splitResult = savedStateResult.split(dbSep, -1);
        final DBLoginStatus loginStatus = splitResult[1].equalsIgnoreCase("YES") ?
                DBLoginStatus.RESTRICTED : DBLoginStatus.ALLOWED;
        final DBStatus dbStatus;
        final DBOpenMode dbOpenMode;
        switch (splitResult[0]) {
            case "OPEN":
                dbStatus = DBStatus.OPEN;
                dbOpenMode = DBOpenMode.READ_WRITE;
                break;
            case "OPEN READ ONLY":
                dbStatus = DBStatus.OPEN;
                dbOpenMode = DBOpenMode.READ_ONLY;
                break;
            case "OPEN_MIGRATE":
                dbStatus = DBStatus.OPEN_MIGRATE;
                dbOpenMode = DBOpenMode.READ_WRITE;
                break;
            // Any other state string is ignored and nothing is saved.
            default:
                dbStatus = null;
                dbOpenMode = null;
        }
        if (dbStatus != null) {
            // Stored under targetPdbName rather than dbTarget, so later steps find it by the PDB
            // name.
            this.saveToConName(targetPdbName, ContextValues.pdb_save_state,
                    new PDBStateInfo(dbStatus, dbOpenMode, loginStatus));
        }
    }

    /**
     * Returns the alter database export key system privilege statement with
     * replacement codes.
     * @return alter database export key system privilege string with replacements
     */
    private String getTDEKeyExportCodeString() {
        final String exportKeys = "ADMINISTER KEY MANAGEMENT export keys "
                + "with secret %s to '%s' %s identified by %s;";
        // With 12.2 syntax and path /k.exp this gives "... with secret &secret to '/k.exp' FORCE
        // KEYSTORE identified by &pw;". Older versions leave that slot empty.
        return String.format(exportKeys, "&secret", tdeKeysFullPath, useTde122Syntax ? "FORCE KEYSTORE" : "", "&pw");
    }

    /**
     * Verify if DB is closed and shutdown the DB if its not.
     * @param target
     *            sid of the database.
     * @throws AutoUpgException
     *             when fails to shutdown the database.
     */
    private void shutDb(String target) throws AutoUpgException {
        Database db = this.getDatabase(false);
        DBStatus dbStatus = db.getDbStatus(target);
        upgLogger.info(lang.entxt("PD_M1", target));
        // An already closed database is only logged, so the method can be called twice in action
        // without error.
        if (dbStatus == DBStatus.CLOSED) {
            upgLogger.info(lang.entxt("PD_M2", target, dbStatus.getColumnVal()));
            return;
        }
        upgLogger.info(lang.entxt("PD_M3", target));
        db.shutDownDatabase(target);
        upgLogger.info(lang.entxt("PD_M4", target, db.getDbStatus(target).getColumnVal()));
    }

    /**
     * Check the database, and collect GUID if required
     * @throws AutoUpgException
     *             it might throw a database error if unable to execute SQLs
     */
    private void setGuidInContext() throws AutoUpgException {
        final Container container = this.getNonCDBToPDBProperties().getContainer();
        // A GUID already known on the container skips the query.
        if (container.getGuid().isPresent()) {
            return;
        }
        final String guidQUery = "select guid from v$containers;";
        try {
            // The value simpleQuery returns from v$containers in the dbTarget session is stored as
            // db_guid in the job context.
            String guid = this.getExecuteSql(false).simpleQuery(dbTarget, guidQUery);
            this.addJobContext(ContextValues.db_guid, guid);
        } catch (SQLException e) {
            // The SQL error is wrapped in SQL100, converted, reported to progress, and rethrown.
            final AutoUpgException ae =
                    AutoUpgException.convertToUpgrade(new SQL100(e));
            ProgressManager.processAuException(this, upgLogger, ae, ae.getMessage());
            throw ae;
        }
    }

    /**
     * Shuts down all instance of RAC and db, if source db is not closed then shutdown the database
     * @param source
     *            source database sid
     * @throws AutoUpgException
     *             it might throw a database error if unable to execute SQLs
     */
    private void shutDbRAC(String source) throws AutoUpgException {
        upgLogger.info(lang.entxt("PD_M1", source));
        Database db = this.getDatabase(false);
        // The cluster-wide shutdown goes through the dispatcher helper first. The local status
        // check below then shuts source itself if it is not yet CLOSED.
        DispatcherHelperEngine.shutdownSourceRAC(new DispatcherHelper.DispatcherHelperBuilder().db(db)
                .uc(upgcfg).logger(upgLogger).job(this.getJob().getJobId()).build());

        DBStatus dbStatus = db.getDbStatus(source);
        if (dbStatus == DBStatus.CLOSED) {
            upgLogger.info(lang.entxt("PD_M2", source, dbStatus.getColumnVal()));
            return;
        }
        upgLogger.info(lang.entxt("PD_M3", source));
        db.shutDownDatabase(source);
        upgLogger.info(lang.entxt("PD_M4", source, db.getDbStatus(source).getColumnVal()));
    }

    /**
     * Disable all instance of target database (not PDB)
     * @param source
     *            source database sid
     * @throws AutoUpgException
     *             it might throw a database error if unable to execute SQLs
     */
    private void disableRAC(String source) throws AutoUpgException {
        upgLogger.info(lang.entxt("PD_M5", source));
        Database db = this.getDatabase(false);
        // Runs after shutDbRAC in action, once all instances are down.
        DispatcherHelperEngine.shutdownDisableSourceRAC(new DispatcherHelper.DispatcherHelperBuilder().db(db)
                .uc(upgcfg).logger(upgLogger).job(this.getJob().getJobId()).build());
        upgLogger.info(lang.entxt("PD_M6", source));

    }
}
