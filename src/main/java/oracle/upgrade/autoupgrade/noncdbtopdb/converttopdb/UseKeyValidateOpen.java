/*
 * Finishes the plug-in in three phases, in a fixed order: key activation, violation logging, then
 * opening the PDB. Key activation runs only with TDE and without the skip switch. It acts only
 * when the PDB wallet reports OPEN_NO_MASTER_KEY, and then it activates the most recently created
 * key; any SQL failure there becomes TDE107. Validation only logs pending violations and swallows
 * query errors. The open phase picks upgrade mode or read-write mode from the stage and raises
 * UPG4012 or UPG4010 when the open returns non-zero.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.TDE107;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4010;
import oracle.upgrade.autoupgrade.utils.errors.UPG4012;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Last step of the plug-in: activates the imported TDE master key of the new PDB when it has
 * none in use, logs the plug-in violations still pending and leaves the PDB open in the mode the
 * rest of the job needs (upgrade mode when it is upgraded next, else read write).
 */
public class UseKeyValidateOpen extends AbstractNonCDBToPDB implements DrainStep {

    public UseKeyValidateOpen(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // Exceptions from useKey propagate, so the PDB is validated and opened only when key
        // activation did not fail; validate never throws a SQLException.
        useKey();
        validate();
        open();
    }

    /**
     * Sets the newest key of the PDB as its master key when the keystore of the PDB is open
     * without one.
     */
    private void useKey() throws AutoUpgException {
        if (!requireTdeContext().hasTde()) {
            return;
        }
        // The same skip_tde_key_import value that ImportTDEKeys checks, when set to YES in any
        // case for the target PDB, also skips activating a key.
        final Optional<String> skip = getFromConName(targetPdbName, ContextValues.skip_tde_key_import);
        if (skip.isPresent() && "YES".equalsIgnoreCase(skip.get())) {
            upgLogger.info(lang.entxt("NCDB_IMPORT_KEYS_SKIPPED", targetPdbName, ContextValues.skip_tde_key_import));
            return;
        }
        try {
            final String status = getExecuteSql(true).simpleQuery(targetPdbName,
                    "select status from sys.v$encryption_wallet where rownum = 1;");
            // Any other status, including OPEN or a null result, means a master key is already in
            // use or cannot be set, so nothing is changed.
            if (status == null || !status.trim().equalsIgnoreCase("OPEN_NO_MASTER_KEY")) {
                upgLogger.info(lang.entxt("NCDB_USE_KEY_NOT_NEEDED", targetPdbName, status));
                return;
            }
            // Keys come back newest first by creation_time, so element 0 is the most recently
            // created key.
            final List<String> keys = getExecuteSql(true).quickSQL(targetPdbName,
                    "select key_id from sys.v$encryption_keys order by creation_time desc;");
            // An empty key list is only a warning; the phase returns and the PDB is still opened.
            if (keys.isEmpty()) {
                upgLogger.warn(lang.entxt("NCDB_USE_KEY_NO_KEY", targetPdbName));
                return;
            }
            final String keyId = keys.get(0).trim();
            upgLogger.info(lang.entxt("NCDB_USE_KEY", targetPdbName, keyId));
            // The key id is quoted with doubled quotes, so AB'C becomes 'AB''C'. FORCE KEYSTORE is
            // added only when TDEUtils.sourceVersionAtConversionIsMin122 returns true.
            final String statement = String.format(
                    "ADMINISTER KEY MANAGEMENT USE KEY '%s' %sIDENTIFIED BY &pw WITH BACKUP;",
                    keyId.replace("'", "''"), TDEUtils.sourceVersionAtConversionIsMin122(upgcfg) ? "FORCE KEYSTORE " : "");
            final List<SqlplusReplacement> replacements = Collections.singletonList(
                    SqlplusReplacement.keystoreReplacement("&pw", requireTdeContext().getAliasHelper(upgcfg)
                            .getAlias(PasswordGroup.TDE, ExecutionEnv.SelectDB.TARGET_CDB)));
            // Runs inside the new PDB on the target CDB connection, with &pw bound to the TDE
            // alias of the target CDB.
            executeWithSecrets(Collections.singletonList(statement), replacements, targetPdbName,
                    ExecutionEnv.SelectDB.TARGET_CDB);
        } catch (SQLException e) {
            // A failure of the status query, the key query or the USE KEY statement is wrapped in
            // TDE107 and rethrown as an upgrade exception.
            throw AutoUpgException.convertToUpgrade(new TDE107(e));
        }
    }

    /**
     * Logs the plug-in violations of the new PDB still pending.
     */
    private void validate() {
        // A fresh check is built on each call from the same container properties.
        final CheckPluginCompatibility check = new CheckPluginCompatibility(getNonCDBToPDBProperties());
        try {
            for (PluginViolation violation : check.getPDBPlugInViolations(true)) {
                upgLogger.warn(lang.entxt("NCDB_PLUGIN_WARNING", targetPdbName, violation.getReportableString()));
            }
        } catch (SQLException e) {
            // A failed violation query is only logged, so the PDB is still opened afterwards.
            upgLogger.warn(lang.entxt("PDB_VIOLATIONS_QUERY_ERROR", targetPdbName));
        }
    }

    /**
     * Opens the PDB in the mode the next stages need.
     */
    private void open() throws AutoUpgException {
        final Database database = getDatabase(true);
        final Stage stage = getNonCDBToPDBProperties().getStage();
        // For example, stage DRAIN with normal-mode patching gives false and a read-write open;
        // stage CLONEPDB without it gives an upgrade-mode open.
        final boolean upgradeNext = (stage == Stage.DRAIN || stage == Stage.CLONEPDB)
                && !upgcfg.isPatchingInNormalMode();
        if (upgradeNext) {
            // A non-zero return means the open failed; the exception carries its custom cause as
            // the status message.
            if (database.dbOpenPdbForUpgrade(targetPdbName) != 0) {
                final UPG4012 upg4012 = new UPG4012();
                upg4012.setStatusErrorMsg(upg4012.getCustomCause(false));
                throw upg4012;
            }
        } else if (database.dbOpenPdbInAnyMode(targetPdbName, DBStatus.OPEN, DBOpenMode.READ_WRITE,
                DBLoginStatus.ALLOWED) != 0) {
            final UPG4010 upg4010 = new UPG4010();
            upg4010.setStatusErrorMsg(upg4010.getCustomCause(false));
            throw upg4010;
        }
        // Reached only after a successful open, so the log line and the pulse mark completion.
        upgLogger.info(lang.entxt("NCDB_PDB_OPEN", targetPdbName, upgradeNext));
        pulse();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_USE_KEY_OPEN_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
