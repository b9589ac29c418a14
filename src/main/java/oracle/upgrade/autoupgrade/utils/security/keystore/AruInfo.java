/*
 * Creates a populated keystore from an in-memory wallet byte array and its password, using a
 * KeyStoreManager rooted at the global logs base directory.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.nio.file.Paths;

import oracle.commons.config.Settings;
import oracle.commonx.logger.UpgLogger;

public class AruInfo extends PopulatedKeyStore {

    public AruInfo(byte[] bytes, char[] pw, UpgLogger logger) throws IOException {
        super(new KeyStoreManager(Paths.get(Settings.getInstance().getGlobalLogsBase()), logger));
        keyStoreManager.getOracleWallet().setWalletArray(bytes, pw);
    }
}
