/*
 * Takes the job configurations from the settings supplier and checks each one against the
 * utility's rules, in the order the rules are listed, under the run's deploy mode. A rule that
 * does not apply to a configuration is skipped. The messages of broken rules are collected per
 * configuration and passed to CommonConfigUtils.evaluateErrors before the chain moves to the next
 * link.
 */
package oracle.commonx.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;

/**
 * Last startup link: checks every job's configuration against the rules of the utility
 * ({@link #getValidations(CommonGear)}); all the problems found, by database, stop the startup with one
 * configuration error.
 *
 * @param <CONFIG> configuration of a job
 * @param <GEAR>   gear of the run
 */
public abstract class JobRulesValidator<CONFIG extends CommonConfig, GEAR extends CommonGear<?, ?, ?, ?>>
        extends CLILink<GEAR> {

    protected final Language lang = Language.getInstance();
    /**
     * The settings are fetched from the supplier when process runs, not when the link is built.
     */
    private final Supplier<? extends CommonSettings<CONFIG, ?, ?>> settings;

    protected JobRulesValidator(Supplier<? extends CommonSettings<CONFIG, ?, ?>> settings) {
        this.settings = settings;
    }

    /**
     * @param gear gear of the run
     * @return the rules the configurations must meet
     */
    public abstract List<Validable<CONFIG>> getValidations(GEAR gear);

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        final DeployMode depMode = gear.getDeployMode();
        final List<Validable<CONFIG>> validations = getValidations(gear);
        // The LinkedHashMap keeps the configurations in the order the settings list them. A
        // configuration that breaks no rule gets no key, so the map is empty when every job
        // passes.
        final Map<String, List<String>> errors = new LinkedHashMap<>();
        for (CONFIG config : settings.get().getConfigEntries()) {
            final List<String> configErrors = new ArrayList<>();
            for (Validable<CONFIG> validation : validations) {
                // A rule that does not apply is neither logged nor checked.
                if (!validation.appliesTo(config, depMode)) {
                    continue;
                }
                logger.info(lang.entxt("LOG_TWO_VALUES", validation.getClass().getSimpleName(), config.getSid()));
                if (validation.isValidSetup(config, depMode)) {
                    continue;
                }
                final String summary = validation.validationSummary();
                // The English details go to the log and the localised details go to the error
                // list. Both fall back to the summary when the rule gives no details.
                logger.error(validation.getBrokenRuleDetailsEN().orElse(summary));
                configErrors.add(validation.getBrokenRuleDetails().orElse(summary));
                // A rule that asks to stop ends the checks of this configuration only; the next
                // configurations are still checked.
                if (validation.stopProcessing()) {
                    break;
                }
            }
            if (!configErrors.isEmpty()) {
                errors.put(lang.txt("JRV_CONFIG_ERRORS", config.getSid(), config.getDbName()), configErrors);
            }
        }
        CommonConfigUtils.evaluateErrors(errors, logger);
        nextLink(gear);
    }
}
