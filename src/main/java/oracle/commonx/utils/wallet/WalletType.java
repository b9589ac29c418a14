package oracle.commonx.utils.wallet;

import java.util.Arrays;
import java.util.Locale;

/**
 * Type of the keystore open in memory (WALLET_TYPE column of V$ENCRYPTION_WALLET).
 */
public enum WalletType {
    PASSWORD,
    AUTOLOGIN,
    LOCAL_AUTOLOGIN,
    UNKNOWN;

    /**
     * @return true if the keystore opens without a password
     */
    public boolean isAutoLogin() {
        return this == AUTOLOGIN || this == LOCAL_AUTOLOGIN;
    }

    /**
     * @param value the column value as the database returns it
     * @return the matching constant, {@link #UNKNOWN} if none matches
     */
    static WalletType getEnumFromValue(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        final String name = value.trim().toUpperCase(Locale.ENGLISH).replaceAll("[\\s-]+", "_");
        return Arrays.stream(values()).filter(v -> v.name().equals(name)).findFirst().orElse(UNKNOWN);
    }
}
