package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * A link that works out the entries of the configuration: it runs on the first execution of a
 * configuration only (a later one takes the settings it kept), and the problems it finds, by entry,
 * stop the start with one configuration error.
 */
abstract class FirstExecutionLink extends CLILink<UpgradeSettingsGear> {
    protected final Language lang = Language.getInstance();

    @Override
    public final void process(UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution() || !isNeeded(gear)) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        Map<String, List<String>> errors = new LinkedHashMap<>();
        processEntries(gear, logger, errors);
        CommonConfigUtils.evaluateErrors(errors, logger);
        nextLink(gear);
    }

    /**
     * @param gear gear of the run
     * @return false when the run does not need the link
     */
    protected boolean isNeeded(UpgradeSettingsGear gear) {
        return true;
    }

    /**
     * Does the work of the link.
     *
     * @param gear   gear of the run
     * @param logger logger of the run
     * @param errors where the problems found go, by prefix of the entry
     */
    protected abstract void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors);

    /**
     * Records a problem of an entry.
     */
    protected static void addError(Map<String, List<String>> errors, String prefix, String error) {
        errors.computeIfAbsent(prefix, p -> new ArrayList<>()).add(error);
    }
}
