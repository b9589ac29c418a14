package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.pojos.DeployMode;

/**
 * A rule a job's configuration must meet before the job may run, checked once the settings are made.
 * <p>
 * A rule tells whether it applies to a configuration in the mode the utility runs in
 * ({@link #appliesTo(CommonConfig, DeployMode)}) and, if so, whether the configuration meets it
 * ({@link #isValidSetup(CommonConfig, DeployMode)}). A rule that is broken tells why through
 * {@link #getBrokenRuleDetails()} (translated) and {@link #getBrokenRuleDetailsEN()} (English, for the log).
 *
 * @param <CONFIG> configuration of a job
 */
public interface Validable<CONFIG extends CommonConfig> {

    /**
     * @param config  configuration of one job
     * @param depMode the mode the utility runs in
     * @return true when the rule is checked for this configuration in this mode
     */
    boolean appliesTo(CONFIG config, DeployMode depMode);

    /**
     * @param config  configuration of one job
     * @param depMode the mode the utility runs in
     * @return true when the configuration meets the rule; otherwise the broken rule details tell why
     */
    boolean isValidSetup(CONFIG config, DeployMode depMode);

    /**
     * @return what the rule is about, translated
     */
    String validationSummary();

    /**
     * @return true when no further rule is checked for the configuration once this one is broken
     */
    default boolean stopProcessing() {
        return false;
    }

    /**
     * @return why the rule is broken, translated; empty while it is not
     */
    Optional<String> getBrokenRuleDetails();

    /**
     * @return why the rule is broken, in English; empty while it is not
     */
    Optional<String> getBrokenRuleDetailsEN();

    /**
     * Checks the rule in the given mode.
     *
     * @param config  configuration of one job
     * @param depMode the mode the utility runs in
     * @return why the configuration breaks the rule, or empty if it meets it or the rule does not apply
     */
    default Optional<String> validate(CONFIG config, DeployMode depMode) {
        if (!appliesTo(config, depMode) || isValidSetup(config, depMode)) {
            return Optional.empty();
        }
        return Optional.of(getBrokenRuleDetails().orElseGet(this::validationSummary));
    }

    /**
     * Checks the rule in the mode of the settings of the run.
     *
     * @param config configuration of one job
     * @return why the configuration breaks the rule, or empty if it meets it or the rule does not apply
     */
    default Optional<String> validate(CONFIG config) {
        return validate(config, Settings.getInstance().getDepMode());
    }
}
