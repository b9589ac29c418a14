package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.AltDrainKey;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreAliasHelper;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.TdeContext;

/**
 * Imports the TDE keys the describe step exported from the source into the target CDB. At 12.2
 * and later the keys go into the keystore of the root before the PDB is created (FORCE KEYSTORE
 * syntax); before 12.2 they go into the new PDB once it is open. Each instance of the step does
 * the import only in its own case.
 */
public class ImportTDEKeys extends AbstractNonCDBToPDB implements DrainStep, AltDrainKey {

    private final boolean beforePlugin;
    private final boolean useTde122Syntax;

    /**
     * @param nonCDBToPDBProperties properties of the container
     * @param beforePlugin          true for the import into the root before the PDB is created,
     *                              false for the import into the new PDB
     */
    public ImportTDEKeys(NonCDBToPDBProperties nonCDBToPDBProperties, boolean beforePlugin) {
        super(nonCDBToPDBProperties);
        this.beforePlugin = beforePlugin;
        this.useTde122Syntax = TDEUtils.sourceVersionAtConversionIsMin122(upgcfg);
    }

    @Override
    public void action() throws AutoUpgException {
        if (beforePlugin != useTde122Syntax) {
            return;
        }
        final TdeContext tdeContext = requireTdeContext();
        final String keysFile = getNonCDBToPDBProperties().getTdeKeysFullPath();
        final Optional<String> skip = getFromConName(targetPdbName, ContextValues.skip_tde_key_import);
        if (skip.isPresent() && "YES".equalsIgnoreCase(skip.get())) {
            upgLogger.info(lang.entxt("NCDB_IMPORT_KEYS_SKIPPED", targetPdbName, ContextValues.skip_tde_key_import));
            return;
        }
        if (isUnplugCase && tdeContext.isXmlEncryptRequired(useTde122Syntax)) {
            // the keys travel in the encrypted XML file of the unplug
            upgLogger.info(lang.entxt("NCDB_IMPORT_KEYS_IN_XML", targetPdbName));
            return;
        }
        if (!tdeContext.isKeyExportRequired(upgcfg, getNonCDBToPDBProperties().getContainer(), upgLogger)) {
            return;
        }
        if (!Files.exists(Paths.get(keysFile))) {
            upgLogger.warn(lang.entxt("NCDB_IMPORT_KEYS_NO_FILE", targetPdbName, keysFile));
            return;
        }
        final String container = beforePlugin ? "CDB$ROOT" : targetPdbName;
        upgLogger.infoBoth("IMPORTING_KEYS", targetPdbName, keysFile);
        final String statement = String.format(
                "ADMINISTER KEY MANAGEMENT IMPORT KEYS WITH SECRET &secret FROM '%s' %sIDENTIFIED BY &pw WITH BACKUP;",
                keysFile.replace("'", "''"), useTde122Syntax ? "FORCE KEYSTORE " : "");
        final KeyStoreAliasHelper aliasHelper = tdeContext.getAliasHelper(upgcfg);
        final List<SqlplusReplacement> replacements = Arrays.asList(
                SqlplusReplacement.keystoreReplacement("&secret",
                        aliasHelper.getAlias(PasswordGroup.SECRET, ExecutionEnv.SelectDB.SOURCE)),
                SqlplusReplacement.keystoreReplacement("&pw",
                        aliasHelper.getAlias(PasswordGroup.TDE, ExecutionEnv.SelectDB.TARGET_CDB)));
        try {
            executeWithSecrets(Collections.singletonList(statement), replacements, container,
                    ExecutionEnv.SelectDB.TARGET_CDB);
        } catch (SQLException e) {
            throw new UPG3000(e, lang.entxt("NCDB_IMPORT_KEYS_FAILED", targetPdbName, e.getMessage()));
        }
        pulse();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_IMPORT_KEYS_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public String getDrainStepKey(Container container) {
        return ("drainstep-importtdekeys-" + (beforePlugin ? "root-" : "pdb-")
                + getNonCDBToPDBProperties().getConName()).toLowerCase();
    }
}
