package oracle.commonx.config.links;

import java.nio.file.Path;
import java.util.Optional;

import oracle.commons.config.CommonGear;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PopulatedKeyStore;

/**
 * Makes the keystore of the configuration (the folder {@code global.keystore}) the keystore of the utility,
 * so that the database passwords, TDE keystore passwords and download credentials it holds are used.
 * <ul>
 * <li>Before the configuration of the jobs is worked out, the keystore is read when a link first needs a
 * secret (the auto-login form opens by itself; otherwise its password is asked for then).</li>
 * <li>After it, the jobs need it: it is read now, and a keystore that can't be read stops the start.</li>
 * </ul>
 * A configuration without keystore folder, or whose folder holds no keystore yet, leaves the utility without
 * secrets. The keystore console (-load_password) reads the keystore itself: its run leaves the keystore alone
 * here, so that the keystore password is asked for once.
 *
 * @param <GEAR> gear of the utility
 */
public final class LoadKeyStore<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();
    private final boolean beforeConfig;

    /**
     * @param beforeConfig true before the configuration of the jobs is worked out, false after it
     */
    public LoadKeyStore(boolean beforeConfig) {
        this.beforeConfig = beforeConfig;
    }

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        final Optional<Path> keyStoreDir = gear.getKeyStore();
        if (!keyStoreDir.isPresent()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        final Path dir = keyStoreDir.get();
        final KeyStoreManager files = new KeyStoreManager(dir, logger);
        if (!files.exists() && !files.autoLoginExists()) {
            logger.info(lang.entxt("LOG_ONE_VALUE", dir));
            nextLink(gear);
            return;
        }
        if (gear.isLoadPassword()) {
            // the keystore console reads the keystore itself, asking for its password once
            logger.info(lang.entxt("SKIP", getClass().getName()));
        } else if (beforeConfig) {
            KeyStore.setSupplier(() -> PopulatedKeyStore.useAutoLoginIfAvailable(dir, logger, null));
        } else {
            final KeyStore keyStore = KeyStore.getInstance();
            if (!keyStore.getKeyStoreDir().isPresent()) {
                // the supplier failed (and told why) or was never set: read it here, reporting the failure
                try {
                    KeyStore.setInstance(PopulatedKeyStore.useAutoLoginIfAvailable(dir, logger, null));
                } catch (CommonException e) {
                    logger.error(e.getCustomCause(true), e);
                    throw new ConfigurationError(e.getCustomCause(false), e);
                }
            }
        }
        nextLink(gear);
    }
}
