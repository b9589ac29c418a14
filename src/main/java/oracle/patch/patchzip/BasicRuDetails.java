package oracle.patch.patchzip;

import java.time.LocalDateTime;

/**
 * The version of a Release Update and the date it was released.
 */
public class BasicRuDetails {

    private final String ruVersion;
    private final LocalDateTime ruDate;

    public BasicRuDetails(String ruVersion, LocalDateTime ruDate) {
        this.ruVersion = ruVersion;
        this.ruDate = ruDate;
    }

    public String getRuVersion() {
        return this.ruVersion;
    }

    @Override
    public String toString() {
        return "BasicRuDetails{" +
                "ruVersion='" + ruVersion + '\'' +
                ", ruDate=" + ruDate +
                '}';
    }
}
