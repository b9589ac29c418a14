package oracle.upgrade.autoupgrade.config.links;

import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;

/**
 * Once the settings are made, builds the template of the stages of each configuration, which tells the
 * order of the stages of a job until its own definition is made.
 */
public final class LoadJobTemplates extends CLILink<UpgradeSettingsGear> {
    private final Language lang = Language.getInstance();

    @Override
    public void process(UpgradeSettingsGear gear) {
        if (gear.getDeployMode() == null || !UpgradeSettings.isSettingsDefined()) {
            gear.getLogger().info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        JobDefinitions.reset();
        JobDefinitions.createInstance();
        nextLink(gear);
    }
}
