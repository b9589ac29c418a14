package oracle.commonx.config.links;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.config.CommonGear;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSemanticParser;
import oracle.upgrade.autoupgrade.config.crafter.Crafteable;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Merges the options of each entry into its configuration: the upgrade utility reads the parameters of
 * each entry and crafts its builder from them and from what the database told (its crafter, see
 * {@link UpgradeSettingsGear#getCrafter()}); the patch utility's links have filled its builders already.
 * Then the configuration of each entry is built, in the order of the entries. All the problems found stop
 * the start with one configuration error.
 *
 * @param <CONFIG>  configuration of an entry
 * @param <BUILDER> builder of the configuration of an entry
 * @param <GEAR>    gear of the utility
 */
public final class UserConfigCrafter<CONFIG extends CommonConfig, BUILDER extends ConfigBuilder<CONFIG>,
        GEAR extends CommonGear<CONFIG, ?, BUILDER, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        if (gear instanceof UpgradeSettingsGear) {
            craftUpgradeEntries((UpgradeSettingsGear) gear, logger);
        }
        final Map<String, CONFIG> configs = new LinkedHashMap<>();
        gear.getBuilderMap().forEach((prefix, builder) -> {
            final CONFIG config = builder.build();
            logger.info(lang.entxt("LOG_TWO_VALUES", prefix, config.getSid()));
            configs.put(prefix, config);
        });
        gear.setUserConfigs(configs);
        nextLink(gear);
    }

    private void craftUpgradeEntries(UpgradeSettingsGear gear, UpgLogger logger) {
        final Map<String, List<String>> errors = new LinkedHashMap<>();
        for (Map.Entry<String, UpgradeConfigBuilder> entry : gear.getBuilderMap().entrySet()) {
            final String prefix = entry.getKey();
            final UpgradeSemanticParser parser = new UpgradeSemanticParser(prefix, gear);
            parser.analyze();
            if (!parser.isValid()) {
                errors.put(prefix, parser.errors());
                continue;
            }
            final Crafteable crafter = gear.getCrafter();
            crafter.craft(prefix, entry.getValue(), gear);
            if (!crafter.isValid()) {
                errors.put(prefix, crafter.errors());
            }
        }
        CommonConfigUtils.printParameterValues(gear);
        CommonConfigUtils.evaluateErrors(errors, logger);
    }
}
