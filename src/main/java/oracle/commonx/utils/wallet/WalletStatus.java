package oracle.commonx.utils.wallet;

import java.util.Arrays;
import java.util.Locale;

/**
 * Status of the keystore of a database (STATUS column of V$ENCRYPTION_WALLET).
 */
public enum WalletStatus {
    OPEN,
    OPEN_NO_MASTER_KEY,
    OPEN_UNKNOWN_MASTER_KEY_STATUS,
    CLOSED,
    NOT_AVAILABLE,
    UNDEFINED;

    /**
     * @return true if the keystore is open, whatever the state of its master key
     */
    public boolean isOpen() {
        return name().startsWith(OPEN.name());
    }

    /**
     * @param value the column value as the database returns it
     * @return the matching constant, {@link #UNDEFINED} if none matches
     */
    static WalletStatus getEnumFromValue(String value) {
        if (value == null) {
            return UNDEFINED;
        }
        final String name = value.trim().toUpperCase(Locale.ENGLISH).replaceAll("[\\s-]+", "_");
        return Arrays.stream(values()).filter(v -> v.name().equals(name)).findFirst().orElse(UNDEFINED);
    }
}
