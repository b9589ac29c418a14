package oracle.commons.boot;

import java.util.Objects;
import java.util.function.Supplier;

import oracle.commons.pojo.CommonConfig;

/**
 * Holds the options of the utility which is running (the upgrade or the patch utility).
 *
 * Each main registers the factory of its {@link UtilityOptions} before anything else runs; until
 * then, or after {@link #resetOptions()}, the default options answer.
 */
public final class BootSettings {

    private static final Supplier<UtilityOptions<?, ?, ?>> DEFAULT_OPTIONS = DefaultOptions::new;

    private static Supplier<? extends UtilityOptions<?, ?, ?>> optionsFactory = DEFAULT_OPTIONS;
    private static UtilityOptions<?, ?, ?> options = null;

    /**
     * Official name of the running utility, or the common one when none is registered yet.
     */
    public static final Supplier<String> utilityName = () -> getOptions().getUtility()
            .map(Utility::getOfficialName)
            .orElse(BootSettingConstants.UTILITY_NAME);

    private BootSettings() {
    }

    /**
     * Register the options of the utility which is starting. The options are created once, on
     * first use.
     *
     * @param factory creates the options of the utility
     */
    public static synchronized void setOptions(Supplier<? extends UtilityOptions<?, ?, ?>> factory) {
        optionsFactory = Objects.requireNonNull(factory);
        options = null;
    }

    /**
     * Forget the registered options: the default options answer again.
     */
    public static synchronized void resetOptions() {
        optionsFactory = DEFAULT_OPTIONS;
        options = null;
    }

    /**
     * @param <CONFIG> configuration type of the utility
     * @param <STAGE> stage type of the utility
     * @param <CONTEXT> context type of the utility
     * @return the options of the running utility
     */
    @SuppressWarnings("unchecked")
    public static synchronized <CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>>
    UtilityOptions<CONFIG, STAGE, CONTEXT> getOptions() {
        if (options == null) {
            options = Objects.requireNonNull(optionsFactory.get());
        }
        return (UtilityOptions<CONFIG, STAGE, CONTEXT>) options;
    }

    /**
     * @return true when the upgrade utility is running
     */
    public static boolean isAutoUpgrade() {
        return getOptions().getUtility().filter(utility -> utility == Utility.AUTOUPGRADE).isPresent();
    }
}
