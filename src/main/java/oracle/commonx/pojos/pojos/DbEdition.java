package oracle.commonx.pojos.pojos;

import java.util.Arrays;
import java.util.Optional;

/**
 * Edition of a database or of a database home.
 */
public enum DbEdition {
    CORE_EE("CORE EE", "Core Enterprise Edition"),
    CORE_SE("CORE SE", "Core Standard Edition"),
    EE("EE", "Enterprise Edition"),
    SE2("SE2", "Standard Edition Two"),
    SE("SE", "Standard Edition"),
    HP("HP", "High Performance"),
    XP("XP", "Extreme Performance"),
    FREE("FREE", "Free");

    private final String prefix;
    private final String val;

    DbEdition(String prefix, String val) {
        this.prefix = prefix;
        this.val = val;
    }

    /**
     * @return short name of the edition, as the database reports it and the installer takes it
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @return the edition's full name, as the home's edition library holds it
     */
    public String getVal() {
        return val;
    }

    /**
     * @param edition short name ("EE", "CORE EE"), enum name or full name of the edition
     * @return the edition, or empty if the text names none
     */
    public static Optional<DbEdition> getEdition(String edition) {
        if (edition == null) {
            return Optional.empty();
        }
        String text = edition.trim();
        return Arrays.stream(values())
                .filter(e -> e.prefix.equalsIgnoreCase(text) || e.name().equalsIgnoreCase(text)
                        || e.val.equalsIgnoreCase(text))
                .findFirst();
    }
}
