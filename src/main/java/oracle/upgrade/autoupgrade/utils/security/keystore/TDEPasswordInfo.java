/*
 * Holds the TDE keystore and password state for one database SID and container, and turns that
 * state into the single action a user must take. Each constructor blocks until the shared KeyStore
 * reports it has loaded. It then sets passwordValidation by looking up this target's TDE alias in
 * the keystore and, if the alias is found, validating the stored password. getActionRequired
 * combines the three status values given at construction with passwordValidation, and
 * reloadPasswordValidation can refresh passwordValidation later. infoFailure builds an instance
 * whose statuses are all FAILURE.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.WalletType;
import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreStatus;
import oracle.upgrade.commons.pojos.DBStatus;

public class TDEPasswordInfo {

    private final KeyStore keyStore;
    private final KeyStoreDetails keyStoreDetails;
    private final BasicTdeInfo tdeInfo;
    private final String extKeystoreDir;
    private final DBStatus dbStatus;
    private final String sid;
    private final Container container;
    private final String tdeAlias;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private final PasswordConsoleUtils utils;
    private final PasswordRequired passwordRequired;
    private final WalletTypeRequired walletTypeRequired;
    private final SepsValidation sepsValidation;
    /**
     * The only field that is not final, because reloadPasswordValidation overwrites it after
     * construction.
     */
    private PasswordValidation passwordValidation;

    TDEPasswordInfo(
            KeyStore keyStore,
            BasicTdeInfo tdeInfo,
            KeyStoreDetails keyStoreDetails,
            PasswordRequired passwordRequired,
            SepsValidation sepsValidation,
            WalletTypeRequired walletTypeRequired,
            UpgLogger logger) {

        this.keyStore = keyStore;
        this.keyStoreDetails = keyStoreDetails;
        this.tdeInfo = tdeInfo;
        // Null when the basic info carries no external keystore directory.
        this.extKeystoreDir = tdeInfo.getExtKeystoreDir()
                .map(AnyFile::toString)
                .orElse(null);
        // This constructor requires a database status; the failure constructor accepts null, which
        // isClosed allows for.
        this.dbStatus = Objects.requireNonNull(tdeInfo.getDbStatus());
        this.passwordRequired = passwordRequired;
        this.sepsValidation = sepsValidation;
        this.walletTypeRequired = walletTypeRequired;
        this.sid = tdeInfo.getSid();
        this.container = tdeInfo.getContainer();
        this.logger = logger;
        this.utils = new PasswordConsoleUtils(logger);
        // Computed once from the TDE group, the SID and the container's PDB name; both the alias
        // check and validatePassword use this same alias.
        this.tdeAlias = KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, sid, TDEUtils.getPdbNameFromContainerOrNull(container));
        try {
            // Polls once a second with no time limit, so the alias lookup inside
            // reloadPasswordValidation runs only against a loaded keystore.
            waitUntilKeyStoreInitialized();
            this.passwordValidation = reloadPasswordValidation();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and records FAILURE, so getActionRequired yields
            // FATAL_ERROR unless the database is closed.
            Thread.currentThread().interrupt();
            passwordValidation = PasswordValidation.FAILURE;
        }

    }

    /**
     * Builds the failure variant: keyStoreDetails is null and all three given statuses are
     * FAILURE. getActionRequired therefore returns OPEN_DB or FATAL_ERROR and never reaches the
     * branches that read keyStoreDetails.
     */
    private TDEPasswordInfo(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
        this.keyStore = keyStore;
        this.keyStoreDetails = null;
        this.tdeInfo = tdeInfo;
        this.extKeystoreDir = null;
        this.sid = tdeInfo.getSid();
        this.container = tdeInfo.getContainer();
        this.passwordRequired = PasswordRequired.FAILURE;
        this.sepsValidation = SepsValidation.FAILURE;
        this.walletTypeRequired = WalletTypeRequired.FAILURE;
        this.logger = logger;
        this.utils = new PasswordConsoleUtils(logger);
        this.dbStatus = tdeInfo.getDbStatus();
        this.tdeAlias = KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, sid, TDEUtils.getPdbNameFromContainerOrNull(container));

        try {
            waitUntilKeyStoreInitialized();
            // check if alias exist, key password was loaded before
            this.passwordValidation = keyStoreHasTdeAlias() ? PasswordValidation.FAILURE : PasswordValidation.NO_PASSWORD_LOADED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            passwordValidation = PasswordValidation.FAILURE;
        }
    }

    TdeContext getTdeJobContext(Container container) {
        return TdeContext.newInstance(this, container);
    }

    static TDEPasswordInfo infoFailure(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
        return new TDEPasswordInfo(keyStore, tdeInfo, logger);
    }

    /**
     * A keystore error is logged and treated as a missing alias, so reloadPasswordValidation then
     * reports NO_PASSWORD_LOADED rather than failing.
     */
    private boolean keyStoreHasTdeAlias() {
        try {
            return keyStore.hasAlias(tdeAlias);
        } catch (CommonException e) {
            logger.warn(lang.txt("PI_ERROR", sid), e);
            return false;
        }
    }

    /**
     * Without the alias there is nothing to validate, so validation is skipped; the result is
     * stored in the field and also returned.
     */
    PasswordValidation reloadPasswordValidation() {
        passwordValidation = keyStoreHasTdeAlias() ? validatePassword() : PasswordValidation.NO_PASSWORD_LOADED;
        return passwordValidation;
    }

    /**
     * A known wallet status of NO_FILES short-circuits to NO_WALLET. With null details, or any
     * other status, the console utility validates the keystore entry under tdeAlias.
     */
    private PasswordValidation validatePassword() {
        if (this.keyStoreDetails != null) {
            KeyStoreStatus keyStoreStatus = keyStoreDetails.getDerivedStatus();
            if (keyStoreStatus == KeyStoreStatus.NO_FILES) {
                logger.warn(lang.txt("PI_NO_WALLET_WITH_SID", sid));
                return PasswordValidation.NO_WALLET;
            }
        }

        return utils.validateDbKeyStore(
                keyStore,
                keyStoreDetails,
                sid,
                tdeAlias,
                tdeInfo.getWalletRootDir().orElse(null));
    }

    String getSid() {
        return sid;
    }

    String getOracleSidDisplay() {
        // The SID "N/A" is shown as localized text for an undefined target CDB.
        return sid.equals("N/A") ? lang.txt("PI_UNDEFINED_TARGET_CDB") : sid;
    }

    Container getContainer() {
        return container;
    }

    String getContainerNameDisplay() {
        // Empty when the container has no PDB name, so sort keys built from it end in a bare dot.
        return TDEUtils.getPdbNameFromContainer(container).orElse("");
    }

    KeyStoreDetails getKeyStoreDetails() {
        return keyStoreDetails;
    }

    public String getExtKeystoreDir() {
        return extKeystoreDir;
    }

    PasswordRequired getPasswordRequired() {
        return passwordRequired;
    }

    PasswordValidation getPasswordValidation() {
        return passwordValidation;
    }

    SepsValidation getSepsValidation() {
        return sepsValidation;
    }

    WalletTypeRequired getWalletTypeRequired() {
        return walletTypeRequired;
    }

    /**
     * Decision order: a closed database gives OPEN_DB; any FAILURE input gives FATAL_ERROR.
     * Otherwise a default action is derived from the required wallet type. NO_TDE then overrides
     * everything, NO returns the default, and any other value combines the SEPS-derived and
     * password-derived actions.
     */
    ActionRequired getActionRequired() {
        final PasswordRequired passwordRequired = getPasswordRequired();
        final PasswordValidation passwordValidation = getPasswordValidation();
        final SepsValidation sepsValidation = getSepsValidation();
        final WalletTypeRequired walletTypeRequired = getWalletTypeRequired();

        if (isClosed()) {
            return ActionRequired.OPEN_DB;
        }

        if (passwordRequired != PasswordRequired.FAILURE
                && passwordValidation != PasswordValidation.FAILURE
                && sepsValidation != SepsValidation.FAILURE
                && walletTypeRequired != WalletTypeRequired.FAILURE) {

            ActionRequired defaultAction;

            switch (walletTypeRequired) {
                case AUTO_LOGIN_FILES:
                    // Files exist but none is auto-login, so CREATE_AUTO_LOGIN; an auto-login
                    // keystore on disk needs nothing.
                    final KeyStoreStatus keyStoreStatus = keyStoreDetails.getDerivedStatus();
                    if (keyStoreStatus == KeyStoreStatus.NO_FILES) {
                        defaultAction = ActionRequired.TDE_CONFIG;
                    } else {
                        defaultAction = keyStoreDetails.getDerivedStatus() != KeyStoreStatus.AUTOLOGIN_KEYSTORE
                                ? ActionRequired.CREATE_AUTO_LOGIN : ActionRequired.NO_ACTION_REQUIRED;
                    }
                    break;

                case AUTO_LOGIN_MEMORY:
                    // An auto-login wallet already in memory needs nothing; otherwise load the
                    // auto-login file if one exists on disk, else create it.
                    if (keyStoreDetails.getInMemoryWalletType().isAutoLogin()) {
                        defaultAction = ActionRequired.NO_ACTION_REQUIRED;
                    } else {
                        defaultAction = keyStoreDetails.getDerivedStatus() == KeyStoreStatus.AUTOLOGIN_KEYSTORE
                                ? ActionRequired.LOAD_AUTO_LOGIN : ActionRequired.CREATE_AUTO_LOGIN;
                    }
                    break;
                case PASSWORD:
                    defaultAction = keyStoreDetails.getInMemoryWalletType() == WalletType.PASSWORD
                            ? ActionRequired.NO_ACTION_REQUIRED : ActionRequired.LOAD_PASSWORD;
                    break;
                case OPEN:
                    defaultAction = keyStoreDetails.getWalletStatus().isOpen()
                            ? ActionRequired.NO_ACTION_REQUIRED : ActionRequired.OPEN_KEYSTORE;
                    break;
                case ANY:
                    defaultAction = ActionRequired.NO_ACTION_REQUIRED;
                    break;
                default:
                    throw new IllegalArgumentException(walletTypeRequired.name());
            }

            // NO_TDE wins even when the wallet-type check would ask for an action.
            if (passwordRequired == PasswordRequired.NO_TDE) {
                return ActionRequired.NO_ACTION_REQUIRED;
            }

            if (passwordRequired == PasswordRequired.NO) {
                return defaultAction;
            }

            final ActionRequired sepsActionRequired;

            switch (sepsValidation) {
                case VERIFIED:
                case NO_VERIFICATION_POSSIBLE:
                    // With SEPS usable, the default action applies only when the keystore has a
                    // directory configured.
                    sepsActionRequired = this.keyStore.getKeyStoreDir().isPresent() ? defaultAction : ActionRequired.MISSING_KEYSTORE_PARAM;
                    break;
                case ISOLATED:
                case INACTIVE:
                    // Null means SEPS imposes no action, so the password-derived action decides
                    // below.
                    sepsActionRequired = null;
                    break;
                case INVALID:
                    sepsActionRequired = ActionRequired.FIX_SEPS_PASSWORD;
                    break;
                case NO_TDE_PASSWORD:
                    sepsActionRequired = ActionRequired.LOAD_SEPS_PASSWORD;
                    break;
                case UNSUPPORTED_RU:
                    sepsActionRequired = ActionRequired.UPDATE_TARGET_RU;
                    break;
                case EWALLET_FILE_DOES_NOT_EXIST:
                    sepsActionRequired = ActionRequired.RESTORE_EWALLET_FILE;
                    break;
                default:
                    throw new IllegalArgumentException(sepsValidation.name());
            }

            final ActionRequired passwordActionRequired;

            switch (passwordValidation) {
                case VERIFIED:
                case NO_VERIFICATION_POSSIBLE:
                    passwordActionRequired = defaultAction;
                    break;
                case INVALID:
                    passwordActionRequired = ActionRequired.INVALID_TDE_PASSWORD;
                    break;
                case NO_PASSWORD_LOADED:
                    passwordActionRequired = ActionRequired.LOAD_TDE_PASSWORD;
                    break;
                case NO_WALLET:
                    passwordActionRequired = ActionRequired.TDE_CONFIG;
                    break;
                case EWALLET_FILE_DOES_NOT_EXIST:
                    passwordActionRequired = ActionRequired.RESTORE_EWALLET_FILE;
                    break;
                default:
                    throw new IllegalArgumentException(passwordValidation.name());
            }

            // If either side resolves to NO_ACTION_REQUIRED, nothing is required; otherwise the
            // SEPS action wins when it is non-null. Example: SEPS INVALID and password
            // NO_PASSWORD_LOADED give FIX_SEPS_PASSWORD. SEPS ISOLATED and password INVALID give
            // INVALID_TDE_PASSWORD. SEPS VERIFIED with a keystore directory and a default of
            // NO_ACTION_REQUIRED gives NO_ACTION_REQUIRED even if the password is INVALID.
            if (sepsActionRequired != ActionRequired.NO_ACTION_REQUIRED && passwordActionRequired != ActionRequired.NO_ACTION_REQUIRED) {
                return sepsActionRequired != null ? sepsActionRequired : passwordActionRequired;
            } else {
                return ActionRequired.NO_ACTION_REQUIRED;
            }
        } else {
            return ActionRequired.FATAL_ERROR;
        }
    }

    public boolean isClosed() {
        // A null status counts as not closed.
        return dbStatus != null && !dbStatus.isOpen();
    }

    private void waitUntilKeyStoreInitialized() throws InterruptedException {
        // An interrupt during the sleep is the only way out before loading completes.
        while (!keyStore.hasBeenLoaded()) {
            TimeUnit.SECONDS.sleep(1);
        }
    }

    @Override
    public String toString() {
        // The action is recomputed on each call from the current passwordValidation.
        return "TDEPasswordInfo{" +
                "sid=[" + sid + "]" +
                " containerName=[" + container.getName() + "]" +
                " passwordRequired=[" + passwordRequired + "]" +
                " sepsValidation=[" + sepsValidation + "]" +
                " walletTypeRequired=[" + walletTypeRequired + "]" +
                " passwordValidation=[" + passwordValidation + "]" +
                " actionRequired=[" + getActionRequired() + "]" +
                " dbStatus=[" + dbStatus + "]" +
                '}';
    }
}
