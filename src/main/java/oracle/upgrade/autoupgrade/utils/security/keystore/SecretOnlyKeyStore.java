/*
 * Builds a keystore that holds a generated secret for every database container known from the
 * upgrade settings, plus a TDE SEPS entry holding N/A, and saves it before wrapping it in
 * PopulatedKeyStore. The work runs in a static helper because it must finish before the super
 * constructor call.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Path;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;

/**
 * Keystore populated with generated secrets for the configured databases and a placeholder TDE SEPS entry.
 */
public class SecretOnlyKeyStore extends PopulatedKeyStore {
    public SecretOnlyKeyStore(Path keyStore, UpgLogger logger) throws CommonException {
        super(createKeyStoreWithSecrets(keyStore, logger));
    }

    private static KeyStoreManager createKeyStoreWithSecrets(Path keyStore, UpgLogger logger) throws CommonException {
        KeyStoreManager keyStoreManager = new KeyStoreManager(keyStore, logger, true);
        keyStoreManager.init();
        TDEGroupProcessor tdeGroupProcessor = new TDEGroupProcessor(keyStoreManager, UpgradeSettings.getInstance().getConfigEntries(), logger);
        tdeGroupProcessor.addMissingSecrets();
        keyStoreManager.addAlias("AUTOUPGRADE.TDE_SEPS", () -> "N/A".toCharArray());
        // The reader supplies YES as the input that save reads, so saving needs no console
        // interaction.
        keyStoreManager.save(new BufferedReader(new StringReader("YES")));
        return keyStoreManager;
    }
}
