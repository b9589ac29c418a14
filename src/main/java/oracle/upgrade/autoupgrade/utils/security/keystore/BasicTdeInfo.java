/*
 * Immutable record of one container's TDE state: SID, container, status, keystore details, TDE
 * flags, directories and a failure flag. Three factories cover the cases. newInstance builds a
 * normal record, unitedInstance builds a record merged under the shared united placeholder
 * container, and failedInstance builds a record for a container whose details could not be
 * gathered. Nullable fields are exposed as Optional.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Objects;
import java.util.Optional;

import oracle.commonx.helpers.AnyFile;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeystoreMode;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Final collection of database information.
 *
 * For future developers: this class is only constructed, never modified.
 */
public class BasicTdeInfo {
    private final String sid;
    private final Container container;
    private final DBStatus dbStatus;
    private final KeyStoreDetails keyStoreDetails;
    private final boolean hasTde;
    private final TdeInitialized tdeInitialized;
    private final AnyFile walletRootDir;
    private final AnyFile extKeystoreDir;
    private final boolean failed;

    private BasicTdeInfo(final String sid, final Container container, final DBStatus dbStatus,
                         final KeyStoreDetails keyStoreDetails, final boolean hasTde,
                         final TdeInitialized tdeInitialized, final AnyFile walletRootDir,
                         final AnyFile extKeystoreDir, boolean failed) {
        // SID, container and status are mandatory, and a null in any of them throws
        // NullPointerException during construction.
        this.sid = Objects.requireNonNull(sid);
        this.container = Objects.requireNonNull(container);
        this.dbStatus = Objects.requireNonNull(dbStatus);
        // The remaining references may be null; their getters wrap them in Optional.
        this.keyStoreDetails = keyStoreDetails;
        this.hasTde = hasTde;
        this.tdeInitialized = tdeInitialized;
        this.walletRootDir = walletRootDir;
        this.extKeystoreDir = extKeystoreDir;
        this.failed = failed;

        if (!failed) {
            // Invariant: unless this instance represents a connectivity failure,
            // this object should have an associated KeyStoreDetails instance.
            Objects.requireNonNull(this.keyStoreDetails);
        }
    }

    /**
     * failed is false here, so keyStoreDetails must be non-null or construction throws.
     */
    public static BasicTdeInfo newInstance(final String sid, final Container container, final DBStatus dbStatus,
                                           final KeyStoreDetails keyStoreDetails, final boolean hasTde,
                                           final TdeInitialized tdeInitialized, final AnyFile walletRootDir,
                                           final AnyFile extKeystoreDir) {
        return new BasicTdeInfo(sid, container, dbStatus, keyStoreDetails, hasTde, tdeInitialized, walletRootDir,
                extKeystoreDir, false);
    }

    /**
     * The real container is replaced by BasicTdeInfoCombiner.UNITED_CONTAINER. keyStoreDetails may
     * be null only when failed is true.
     */
    public static BasicTdeInfo unitedInstance(final String sid, final DBStatus dbStatus,
                                              final KeyStoreDetails keyStoreDetails, final boolean hasTde,
                                              final TdeInitialized tdeInitialized, final AnyFile walletRootDir,
                                              final AnyFile extKeystoreDir, final boolean failed) {
        return new BasicTdeInfo(sid, BasicTdeInfoCombiner.UNITED_CONTAINER, dbStatus, keyStoreDetails, hasTde,
                tdeInitialized, walletRootDir, extKeystoreDir, failed);
    }

    public static BasicTdeInfo failedInstance(final String sid, final Container container,
                                              final KeyStoreDetails details, final DBStatus dbStatus) {
        // A failed record has hasTde false, TdeInitialized.UNKNOWN and no directories, and its
        // details may be null.
        return new BasicTdeInfo(sid, container, dbStatus, details, false, TdeInitialized.UNKNOWN, null, null, true);
    }

    public String getSid() {
        return sid;
    }

    public Container getContainer() {
        return container;
    }

    public DBStatus getDbStatus() {
        return dbStatus;
    }

    public Optional<KeyStoreDetails> getKeyStoreDetails() {
        return Optional.ofNullable(keyStoreDetails);
    }

    public boolean hasTde() {
        return hasTde;
    }

    public TdeInitialized getTdeInitialized() {
        return tdeInitialized;
    }

    public Optional<AnyFile> getWalletRootDir() {
        return Optional.ofNullable(walletRootDir);
    }

    public Optional<AnyFile> getExtKeystoreDir() {
        return Optional.ofNullable(extKeystoreDir);
    }

    public boolean isFailedInstance() {
        return failed;
    }

    /**
     * This is true only when details are present and their mode is ISOLATED; a record without
     * details yields false.
     */
    public boolean isIsolatedPdb() {
        return getKeyStoreDetails().map(KeyStoreDetails::getKeystoreMode)
                .map((mode) -> mode == KeystoreMode.ISOLATED).orElse(false);
    }

    @Override
    public String toString() {
        return "BasicTdeInfo{" + "sid='" + sid + '\'' + ", containerName='" + container.getName()
                + '\'' + ", dbStatus=" + dbStatus + ", hasTde=" + hasTde
                + ", tdeInitialized=" + tdeInitialized + ", walletRootDir=" + walletRootDir
                + ", extKeystoreDir=" + extKeystoreDir + ", failed=" + failed
                + ", keyStoreDetails=" + keyStoreDetails + '}';
    }
}
