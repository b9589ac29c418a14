/*
 * Holds one parsed "prefix.param=value" record, optionally lower-casing the key parts when built,
 * and lets a later substitution override the value handed to callers while the raw value stays in
 * the final field.
 */
package oracle.commons.config.parser;

import java.util.Locale;

public class FileEntry {
    final String prefix;
    final String param;
    final String value;
    /**
     * Stays null until setReplacedValue runs; getValue then returns it instead of value.
     */
    String replacedValue = null;

    FileEntry(String prefix, String param, String value, boolean normalizeKey) {
        if (normalizeKey) {
            this.prefix = (prefix == null) ? null : prefix.toLowerCase(Locale.ENGLISH);
            this.param = param.toLowerCase(Locale.ENGLISH);
        } else {
            this.prefix = prefix;
            this.param = param;
        }
        this.value = value;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getParam() {
        return this.param;
    }

    public String getKey() {
        // Prefix "db1" and param "sid" give the key "db1.sid"; a null prefix gives just "sid".
        return String.format("%s%s", (this.prefix != null) ? this.prefix + "." : "", this.param);
    }

    public String getValue() {
        return (this.replacedValue == null) ? this.value : this.replacedValue;
    }

    void setReplacedValue(String replacedValue) {
        this.replacedValue = replacedValue;
    }


    @Override
    public String toString() {
        return String.format("%s=%s", getKey(), getValue());
    }

}
