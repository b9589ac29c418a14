package oracle.commonx.pojos.pojos;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Role of a database in a Data Guard configuration (the DATABASE_ROLE column of V$DATABASE).
 */
public enum DatabaseRole {
    PRIMARY,
    PHYSICAL_STANDBY,
    LOGICAL_STANDBY,
    SNAPSHOT_STANDBY,
    FAR_SYNC;

    /**
     * @param role role as the database reports it (e.g. "PHYSICAL STANDBY")
     * @return the role, or empty if the text names none
     */
    public static Optional<DatabaseRole> getRole(String role) {
        if (role == null) {
            return Optional.empty();
        }
        String name = role.trim().toUpperCase(Locale.ENGLISH).replaceAll("[\\s-]+", "_");
        return Arrays.stream(values()).filter(r -> r.name().equals(name)).findFirst();
    }
}
