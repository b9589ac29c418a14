/*
 * Immutable holder for four Oracle home details: version, base, base home and base config. The
 * package-private constructor takes base config third and base home fourth, which is not the field
 * order, so callers must pass arguments in the constructor's order.
 */
package oracle.commonx.config;

public class OHDetails {

    private final String oraVersion;
    private final String oraBase;
    private final String oraBaseHome;
    private final String oraBaseConfig;

    OHDetails(String oraVersion,
              String oraBase,
              String oraBaseConfig,
              String oraBaseHome) {
        this.oraVersion = oraVersion;
        this.oraBase = oraBase;
        this.oraBaseConfig = oraBaseConfig;
        this.oraBaseHome = oraBaseHome;
    }

    public String getOraVersion() {
        return oraVersion;
    }

    public String getOraBase() {
        return oraBase;
    }

    public String getOraBaseHome() {
        return oraBaseHome;
    }

    public String getOraBaseConfig() {
        return oraBaseConfig;
    }

    @Override
    public String toString() {
        return "OHDetails{" +
                "oraVersion='" + oraVersion + '\'' +
                ", oraBase='" + oraBase + '\'' +
                ", oraBaseHome='" + oraBaseHome + '\'' +
                ", oraBaseConfig='" + oraBaseConfig + '\'' +
                '}';
    }
}
