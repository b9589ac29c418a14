/*
 * Extends Properties to remember every String key looked up through get, getOrDefault or
 * getProperty. From that, getUnusedProperties lists the loaded keys that were never read, and
 * printWarningForUnusedProperties reports them to both the logger and standard output.
 */
package oracle.commons.config.parser;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class SmartProperties extends Properties {
    private final Set<String> usedProperties = new HashSet<>();

    /**
     * Set only while propertyNames runs, so any lookups Properties makes while building the
     * enumeration are not recorded as uses.
     */
    private boolean skip = false;

    private final Language lang = Language.getInstance();

    @Override
    public Object get(Object key) {
        recordUsage(key);
        return super.get(key);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        recordUsage(key);
        return super.getOrDefault(key, defaultValue);
    }

    @Override
    public String getProperty(String key) {
        recordUsage(key);
        return super.getProperty(key);
    }

    @Override
    public Enumeration<?> propertyNames() {
        this.skip = true;
        try {
            return super.propertyNames();
        } finally {
            this.skip = false;
        }
    }

    private void recordUsage(Object key) {
        if (this.skip) {
            return;
        }
        // Non-String keys are ignored, matching the String-only filter in getUnusedProperties.
        if (key instanceof String) {
            this.usedProperties.add((String)key);
        }
    }

    public void printWarningForUnusedProperties(UpgLogger logger) {
        // Joins with a newline plus tab so every name after the first is indented, and the first
        // gets its tab below. An empty set yields an empty string, and nothing is printed.
        String unusedParameters = String.join(Constants.NEW_LINE + "\t", getUnusedProperties());
        if (!unusedParameters.isEmpty()) {
            // The logger is dereferenced only when something is unused, so a null logger fails
            // only in that case.
            logger.warn(this.lang.entxt(
                        "SP_NO_PARAMETER_USAGE",
                        "\t" + unusedParameters,
                            BootSettingConstants.UTILITY_NAME));
            StdUtil.println(
                    this.lang.txt(
                        "SP_NO_PARAMETER_USAGE",
                        "\t" + unusedParameters,
                            BootSettingConstants.UTILITY_NAME) + Constants.NEW_LINE);
        }
    }

    /**
     * keySet does not pass through get, so building this set marks nothing as used.
     */
    public Set<String> getUnusedProperties() {
        return keySet().stream()
            .filter(k -> k instanceof String)
            .map(k -> (String)k)
            .filter(k -> !this.usedProperties.contains(k))
            .collect(Collectors.toSet());
    }
}
