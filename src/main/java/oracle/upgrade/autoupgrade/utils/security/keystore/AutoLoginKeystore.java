/*
 * Opens an existing auto-login keystore directory and fails with TDE104, wrapping a
 * FileNotFoundException, when cwallet.sso is absent. The check runs as a constructor argument, so
 * it completes before the superclass constructor.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE104;
import oracle.commonx.logger.UpgLogger;

public class AutoLoginKeystore extends PopulatedKeyStore {
    public AutoLoginKeystore(final Path keyStore, final UpgLogger logger) throws CommonException {
        super(keyStore, logger, checkForSSO(keyStore), null);
    }

    private static boolean checkForSSO(final Path keyStore) throws CommonException {
        final Path cwalletPath = keyStore.resolve("cwallet.sso");
        if (!Files.exists(cwalletPath)) {
            throw new TDE104(new FileNotFoundException(cwalletPath.toString()));
        }
        // The method reaches this line only when the file exists, and it then always passes false
        // to the superclass.
        return false;
    }
}
