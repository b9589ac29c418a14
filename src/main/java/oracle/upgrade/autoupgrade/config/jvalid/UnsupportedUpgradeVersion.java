/*
 * Runs the upgrade utilities' check of an entry's source and target releases, and turns a failure
 * into this rule's message.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * An upgrade must go to a release this build supports, from a release the target release can be
 * upgraded from.
 */
public final class UnsupportedUpgradeVersion extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;

    private UnsupportedUpgradeVersion(UpgLogger logger) {
        this.logger = logger;
    }

    public static UnsupportedUpgradeVersion newInstance(UpgLogger logger) {
        return new UnsupportedUpgradeVersion(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // If either version is unknown (null or "N/A"), the rule is left out, since there is
        // nothing to compare.
        String sourceVersion = uc.getSourceVersion();
        String targetVersion = uc.getTargetVersion();
        // same release: not an upgrade
        return sourceVersion != null && targetVersion != null && !sourceVersion.equals("N/A")
                && !targetVersion.equals("N/A") && UpgradeUtilities.cmpVersions(sourceVersion, targetVersion) != 0;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        try {
            // Returns normally when the upgrade scenario is supported; a CommonException means it
            // is not.
            UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario(uc, logger);
            return true;
        } catch (CommonException e) {
            logger.error(e.getMessage(), e);
            // The exception's text fills both message fields in place of a setBrokenRule key, so
            // the user sees the utilities' own wording.
            message = e.getMessage();
            messageEN = e.getMessage();
            return false;
        }
    }

    @Override
    public String validationSummary() {
        return lang.txt("UUV_SUMMARY");
    }
}
