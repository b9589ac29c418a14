package oracle.commonx.utils.wallet;

import java.util.Arrays;
import java.util.Locale;

/**
 * Keystore mode of a container (KEYSTORE_MODE column of V$ENCRYPTION_WALLET).
 */
public enum KeystoreMode {
    NONE,
    UNITED,
    ISOLATED,
    UNKNOWN;

    /**
     * @param value the column value as the database returns it
     * @return the matching constant, {@link #UNKNOWN} if none matches
     */
    static KeystoreMode getEnumFromValue(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        final String name = value.trim().toUpperCase(Locale.ENGLISH).replaceAll("[\\s-]+", "_");
        return Arrays.stream(values()).filter(v -> v.name().equals(name)).findFirst().orElse(UNKNOWN);
    }
}
