/*
 * Static holder for one process-wide CommonSettings instance. Call setInstance before getInstance,
 * which throws IllegalStateException until then and again after reset.
 */
package oracle.commons.config;

import java.util.Objects;

/**
 * Holds the single CommonSettings instance.
 *
 */
public class Settings {
    private static CommonSettings<?,?,?> settings = null;

    /**
     * Null is rejected, so a stored instance is never null.
     */
    public static void setInstance(CommonSettings<?,?,?> setting){
        settings = Objects.requireNonNull(setting);
    }

    public static CommonSettings<?,?,?> getInstance(){
        if(isSettingsDefined())
            return settings;
        else
            throw new IllegalStateException();
    }

    public static boolean isSettingsDefined() {
        return settings != null;
    }

    public static void reset() {
        settings = null;
    }
}
