package oracle.commonx.utils.pojos;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonGear;
import oracle.commonx.logger.UpgLogger;

/**
 * A parameter of the user configuration file, and the values read for it.
 * <p>
 * A parameter is global ({@code global.<name>}), local to one entry ({@code <prefix>.<name>}), or both: an
 * overridable parameter takes its global value for the entries that don't set it, a non-inherited one is read on
 * both levels, each level apart. Nested parameters may also be given per container of an entry
 * ({@code <prefix>.<name>.<container>}). Values not given read as the default value, "N/A" if it has none.
 */
public final class ConfigParameter implements Serializable {
    private static final long serialVersionUID = -2270862719917779017L;

    private static final String NOT_AVAILABLE = "N/A";
    private static final String GLOBAL = "global";

    /** Where a parameter can be given in the configuration file. */
    private enum Scope {
        GLOBAL, LOCAL, OVERRIDABLE, NON_INHERITED
    }

    private final String name;
    private final String defaultValue;
    private final Scope scope;
    private final boolean required;
    private final boolean derivable;
    private final boolean nested;

    private volatile String globalValue = null;
    /** Local values by prefix, or by full nested key ({@code <prefix>.<name>.<container>}). */
    private final Map<String, String> localValues = new ConcurrentHashMap<>();

    private ConfigParameter(String name, String defaultValue, Scope scope, boolean required, boolean derivable,
                            boolean nested) {
        this.name = name;
        this.defaultValue = defaultValue != null ? defaultValue : NOT_AVAILABLE;
        this.scope = scope;
        this.required = required;
        this.derivable = derivable;
        this.nested = nested;
    }

    public static ConfigParameter newOptionalGlobalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, defaultValue, Scope.GLOBAL, false, false, false);
    }

    public static ConfigParameter newRequiredLocalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, defaultValue, Scope.LOCAL, true, false, false);
    }

    public static ConfigParameter newOptionalLocalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, defaultValue, Scope.LOCAL, false, false, false);
    }

    /**
     * A local parameter that can also be given per container of the entry.
     */
    public static ConfigParameter newOptionalNestedParameter(String name, String defaultValue) {
        return new ConfigParameter(name, defaultValue, Scope.LOCAL, false, false, true);
    }

    public static ConfigParameter newRequiredOverridableParameter(String name) {
        return newRequiredOverridableParameter(name, false);
    }

    /**
     * @param name      parameter name
     * @param derivable true if a missing value is worked out later (e.g. from the home), so that it is not reported
     *                  as missing
     * @return the parameter
     */
    public static ConfigParameter newRequiredOverridableParameter(String name, boolean derivable) {
        return new ConfigParameter(name, NOT_AVAILABLE, Scope.OVERRIDABLE, true, derivable, false);
    }

    public static ConfigParameter newOptionalOverridableParameter(String name, String defaultValue) {
        return new ConfigParameter(name, defaultValue, Scope.OVERRIDABLE, false, false, false);
    }

    public static ConfigParameter newOptionalNonInheritedParameter(String name) {
        return new ConfigParameter(name, NOT_AVAILABLE, Scope.NON_INHERITED, false, false, false);
    }

    public String getName() {
        return name;
    }

    /**
     * @param nestedName container name
     * @return the name of the parameter for one container ({@code <name>.<container>})
     */
    public String getName(String nestedName) {
        return name + "." + nestedName;
    }

    public String getGlobalKey() {
        return GLOBAL + "." + name;
    }

    public String getLocalKey(String prefix) {
        return prefix + "." + name;
    }

    public String getLocalNestedKey(String prefix, String nestedName) {
        return prefix + "." + getName(nestedName);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isGlobal() {
        return scope != Scope.LOCAL;
    }

    public boolean isLocal() {
        return scope != Scope.GLOBAL;
    }

    public boolean isOverridable() {
        return scope == Scope.OVERRIDABLE;
    }

    public boolean isNested() {
        return nested;
    }

    /**
     * @return true for a parameter that is not read from the configuration file (it has no level to be read on)
     */
    public boolean isProcessed() {
        return !isGlobal() && !isLocal();
    }

    /**
     * @param gear   settings of the run
     * @param prefix entry prefix, null for the global level
     * @return true if a missing value on this level is an error
     */
    public boolean isRequired(CommonGear<?, ?, ?, ?> gear, String prefix) {
        if (!required || derivable) {
            return false;
        }
        // required local values may be given once globally for an overridable parameter
        return prefix != null ? isLocal() : scope == Scope.GLOBAL;
    }

    /**
     * @return the global value, or the default value if none was given
     */
    public String getGlobalValue() {
        String value = globalValue;
        return (value == null || value.equals(NOT_AVAILABLE)) ? defaultValue : value;
    }

    public void setGlobalValue(String value, UpgLogger logger) {
        this.globalValue = value;
        if (logger != null) {
            logger.debug("global value of " + name + " set to [" + value + "]");
        }
    }

    /**
     * @param key entry prefix, or full nested key
     * @return the value for the entry (or nested key); for an overridable parameter the global value if the entry
     *         has none; else the default value
     */
    public String getValue(String key) {
        String value = key != null ? localValues.get(key) : null;
        if (value != null && !value.equals(NOT_AVAILABLE)) {
            return value;
        }
        if (isOverridable()) {
            return getGlobalValue();
        }
        return defaultValue;
    }

    public void setValue(String key, String value, UpgLogger logger) {
        if (value == null) {
            localValues.remove(key);
        } else {
            localValues.put(key, value);
        }
        if (logger != null) {
            logger.debug("value of " + name + " for [" + key + "] set to [" + value + "]");
        }
    }

    /**
     * @param key entry prefix, or full nested key
     * @return true if the configuration file gives a value for the entry itself
     */
    public boolean isDefinedLocally(String key) {
        String value = key != null ? localValues.get(key) : null;
        return value != null && !value.equals(NOT_AVAILABLE);
    }

    /**
     * Log the value of the parameter for an entry, or its global value.
     *
     * @param prefix entry prefix, null for the global value
     * @param logger logger
     */
    public void logParameter(String prefix, UpgLogger logger) {
        if (prefix == null) {
            logger.info(getGlobalKey() + "=" + getGlobalValue());
        } else {
            logger.info(getLocalKey(prefix) + "=" + getValue(prefix));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ConfigParameter{name=").append(name)
                .append(", scope=").append(scope)
                .append(", required=").append(required)
                .append(", default=").append(defaultValue);
        if (isGlobal()) {
            sb.append(", global=").append(getGlobalValue());
        }
        if (isLocal()) {
            sb.append(", local=").append(new TreeMap<>(localValues));
        }
        return sb.append('}').toString();
    }
}
