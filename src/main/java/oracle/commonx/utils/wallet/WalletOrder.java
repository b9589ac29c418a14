package oracle.commonx.utils.wallet;

import java.util.Arrays;
import java.util.Locale;

/**
 * Order of a keystore among the keystores of a container (WALLET_ORDER column of V$ENCRYPTION_WALLET).
 */
public enum WalletOrder {
    SINGLE,
    PRIMARY,
    SECONDARY,
    NOT_APPLICABLE;

    /**
     * @param value the column value as the database returns it
     * @return the matching constant, {@link #NOT_APPLICABLE} if none matches
     */
    static WalletOrder getEnumFromValue(String value) {
        if (value == null) {
            return NOT_APPLICABLE;
        }
        final String name = value.trim().toUpperCase(Locale.ENGLISH).replaceAll("[\\s-]+", "_");
        return Arrays.stream(values()).filter(v -> v.name().equals(name)).findFirst().orElse(NOT_APPLICABLE);
    }
}
