/*
 * Names Net configuration parameters and maps names read from a file to shared constants. The
 * static block collects, by reflection, each static SqlnetParam field already initialized when it
 * runs. parse matches a name case-insensitively against that list and returns empty otherwise, so
 * callers can create a fresh instance.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SqlnetParam {
    public static final SqlnetParam ENCRYPTION_WALLET_LOCATION = new SqlnetParam("ENCRYPTION_WALLET_LOCATION");
    public static final SqlnetParam WALLET_LOCATION = new SqlnetParam("WALLET_LOCATION");
    public static final SqlnetParam SQLNET_WALLET_OVERRIDE = new SqlnetParam("SQLNET.WALLET_OVERRIDE");
    public static final SqlnetParam COMMENT = new SqlnetParam("#");
    public static final SqlnetParam SQLNET_AUTHENTICATION_SERVICES = new SqlnetParam("SQLNET.AUTHENTICATION_SERVICES");
    public static final SqlnetParam SSL_VERSION = new SqlnetParam("SSL_VERSION");

    private static final List<SqlnetParam> staticFields = new ArrayList<>();
    // Collects only the constants initialized above this block; later ones are still null here
    static {
        final List<SqlnetParam> params = Arrays.stream(SqlnetParam.class.getDeclaredFields())
                .filter(field -> Modifier.isStatic(field.getModifiers()))
                .map(field -> {
                    try {
                        return field.get(null);
                    } catch (Exception e) {
                        // Unreadable fields become null and are dropped by the instanceof filter,
                        // as are fields of other types such as staticFields itself.
                        return null;
                    }
                })
                .filter(value -> value instanceof SqlnetParam)
                .map(value -> (SqlnetParam)value)
                .collect(Collectors.toList());
        staticFields.addAll(params);
    }

    /**
     * Declared after the static block, so parse returns empty for these names; SqlNetFile then
     * builds a new instance, which still reaches the same map key because that map compares
     * upper-cased names.
     */
    static final SqlnetParam ADDR_LIST = new SqlnetParam("ADDR_LIST");
    static final SqlnetParam NAMES_DEFAULT_FORWARDERS = new SqlnetParam("NAMES.DEFAULT_FORWARDERS");


    static final SqlnetParam NAMESCTL_INTERNAL_ENCRYPT_PASSWORD = new SqlnetParam("NAMESCTL.INTERNAL_ENCRYPT_PASSWORD");
    static final SqlnetParam SQLNET_ENCRYPTION_SERVER = new SqlnetParam("SQLNET.ENCRYPTION_SERVER");
    static final SqlnetParam SQLNET_INBOUND_CONNECT_TIMEOUT = new SqlnetParam("SQLNET.INBOUND_CONNECT_TIMEOUT");
    static final SqlnetParam TRACE_DIRECTORY_CLIENT = new SqlnetParam("TRACE_DIRECTORY_CLIENT");
    static final SqlnetParam USE_CMAN = new SqlnetParam("USE_CMAN");

    private final String formalName;

    /**
     * Package-private, so only this package can add names; no equals or hashCode override exists,
     * so two instances with one name are distinct outside that comparator.
     */
    SqlnetParam(String name) {
        this.formalName = name;
    }

    public String getFormalName() {
        return formalName;
    }

    /**
     * A linear, case-insensitive scan: parse("sqlnet.wallet_override") returns the
     * SQLNET_WALLET_OVERRIDE constant.
     */
    static Optional<SqlnetParam> parse(String str) {
        for (SqlnetParam param : staticFields) {
            if (param.formalName.equalsIgnoreCase(str)) {
                return Optional.of(param);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return String.format("SqlnetParam{%s}", formalName);
    }
}
