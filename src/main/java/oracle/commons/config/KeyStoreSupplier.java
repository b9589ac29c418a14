package oracle.commons.config;

import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

/**
 * Supplies KeyStore objects.
 *
 */
public interface KeyStoreSupplier {

    /**
     * Gets a KeyStore
     * @return a KeyStore
     */
    public KeyStore get() throws CommonException;

}
