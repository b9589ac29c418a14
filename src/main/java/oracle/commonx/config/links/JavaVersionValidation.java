package oracle.commonx.config.links;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Stops the startup if the Java running the utility is older than the release it is built for.
 */
public final class JavaVersionValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    /** Oldest Java feature release the utility runs on. */
    static final int MINIMUM_JAVA_RELEASE = 11;

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        gear.getLogger().debug(getClass().getName());
        final int release = Runtime.version().feature();
        gear.getLogger().info(lang.entxt("JVV_JAVA_VERSION", System.getProperty("java.version"),
                System.getProperty("java.home")));
        if (release < MINIMUM_JAVA_RELEASE) {
            throw new ConfigurationError(lang.txt("JVV_JAVA_TOO_OLD", System.getProperty("java.version"),
                    MINIMUM_JAVA_RELEASE, BootSettings.utilityName.get()));
        }
        nextLink(gear);
    }
}
