/*
 * Opens the TDE keystore of either the source or the target CDB, as chosen by selectDB, and only
 * when the container uses TDE. It first reads the wallet status and stops if the status already
 * begins with OPEN. Otherwise it builds an ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN statement
 * whose &pw placeholder is filled from the TDE alias of that database. ORA-28354 counts as
 * success; any other SQL failure becomes a UPG3000.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;

/**
 * Opens the TDE keystore of the source database or of the target CDB when the container moved
 * uses TDE and the keystore is not open yet, with the keystore password from the keystore of the
 * utility.
 */
public class OpenKeyStore extends AbstractNonCDBToPDB implements DrainStep {

    /** ORA-28354: the keystore is already open. */
    private static final int KEYSTORE_ALREADY_OPEN = 28354;

    /**
     * Chooses the connection, database name, version and password alias used for the open.
     */
    private final ExecutionEnv.SelectDB selectDB;

    /**
     * @param nonCDBToPDBProperties properties of the container
     * @param selectDB              SOURCE or TARGET_CDB
     */
    public OpenKeyStore(NonCDBToPDBProperties nonCDBToPDBProperties, ExecutionEnv.SelectDB selectDB) {
        super(nonCDBToPDBProperties);
        this.selectDB = selectDB;
    }

    @Override
    public void action() throws AutoUpgException {
        // Without TDE the step only logs and returns, without touching the database.
        if (!requireTdeContext().hasTde()) {
            upgLogger.info(lang.entxt("NCDB_KEYSTORE_NO_TDE", getNonCDBToPDBProperties().getConName()));
            return;
        }
        final boolean targetCdb = selectDB == ExecutionEnv.SelectDB.TARGET_CDB;
        final String dbName = targetCdb ? upgcfg.getTargetCdb() : upgcfg.getSID();
        try {
            final String status = getExecuteSql(selectDB).simpleQuery(
                    "select status from sys.v$encryption_wallet where rownum = 1;");
            // Trimming and uppercasing lets any status beginning with OPEN count as open, so "
            // open_no_master_key " is left alone. A null status goes on to the open statement.
            if (status != null && status.trim().toUpperCase().startsWith("OPEN")) {
                upgLogger.info(lang.entxt("NCDB_KEYSTORE_OPEN", dbName, status.trim()));
                return;
            }
            upgLogger.info(lang.entxt("NCDB_KEYSTORE_OPENING", dbName, status));
            // The target CDB is always treated as a CDB; the source is treated as one only when
            // upgcfg.isCdb() holds.
            final boolean isCdb = targetCdb || upgcfg.isCdb();
            // The version compared is the target version for the target CDB and the source version
            // otherwise. For a CDB at 12.2 or later this gives ADMINISTER KEY MANAGEMENT SET
            // KEYSTORE OPEN FORCE KEYSTORE IDENTIFIED BY &pw CONTAINER=ALL; for an older non-CDB
            // it gives ...KEYSTORE OPEN IDENTIFIED BY &pw;.
            final String statement = String.format("ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN %sIDENTIFIED BY &pw%s;",
                    Utilities.cmpVersions(targetCdb ? upgcfg.getTargetVersion() : upgcfg.getSourceVersion(),
                            Version.V122) >= 0 ? "FORCE KEYSTORE " : "",
                    isCdb ? " CONTAINER=ALL" : "");
            // The password never appears in the statement text; &pw is bound to the keystore entry
            // of the TDE group for the selected database.
            final List<SqlplusReplacement> replacements = Collections.singletonList(
                    SqlplusReplacement.keystoreReplacement("&pw",
                            requireTdeContext().getAliasHelper(upgcfg).getAlias(PasswordGroup.TDE, selectDB)));
            // No container is passed, so the statement runs where the connection of selectDB
            // lands.
            executeWithSecrets(Collections.singletonList(statement), replacements, null, selectDB);
        } catch (SQLException e) {
            // The keystore can be opened between the status query and the statement; ORA-28354 is
            // then logged as open instead of failing the step.
            if (e.getErrorCode() == KEYSTORE_ALREADY_OPEN) {
                upgLogger.info(lang.entxt("NCDB_KEYSTORE_OPEN", dbName, e.getMessage()));
                return;
            }
            throw new UPG3000(e, lang.entxt("NCDB_KEYSTORE_OPEN_FAILED", dbName, e.getMessage()));
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_KEYSTORE_OPEN_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
