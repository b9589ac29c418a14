/*
 * Builds the set of configuration checks an upgrade job runs and plugs them into the generic
 * JobRulesValidator through the getValidations hook. The constructor only forwards the settings
 * supplier to the base class. getValidations reads the logger, deploy mode and follower flag from
 * the UpgradeSettingsGear it is given and hands them to the checks that need them.
 */
package oracle.upgrade.commons.config.links;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import oracle.commons.config.CommonSettings;
import oracle.commonx.config.jvalid.MissingTemporaryTableSpace;
import oracle.commonx.config.jvalid.OpenDbInRightState;
import oracle.commonx.config.jvalid.PDBsAreOpenInRightState;
import oracle.commonx.config.jvalid.PendingPlugInViolationsInSourceDB;
import oracle.commonx.config.jvalid.RmanCatalogUser;
import oracle.commonx.config.jvalid.UpgradeGLoginValidator;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.config.jvalid.WindowsServiceAvailability;
import oracle.commonx.config.links.JobRulesValidator;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.jvalid.ClusterConnectivity;
import oracle.upgrade.autoupgrade.config.jvalid.NonCDBConversion;
import oracle.upgrade.autoupgrade.config.jvalid.NonClusterIntoCluster;
import oracle.upgrade.autoupgrade.config.jvalid.Noncdb2PDBUpgMode;
import oracle.upgrade.autoupgrade.config.jvalid.RACInstancesRunning;
import oracle.upgrade.autoupgrade.config.jvalid.RemoveRefreshablePdbs;
import oracle.upgrade.autoupgrade.config.jvalid.TDEKeyCheck;
import oracle.upgrade.autoupgrade.config.jvalid.TargetCDBAvailability;
import oracle.upgrade.autoupgrade.config.jvalid.UnsupportedUpgradeVersion;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Validates common rules like, the config file to evaluate.
 *
 */
public final class UpgradeRulesValidator
        extends JobRulesValidator<UpgradeConfig, UpgradeSettingsGear> {

    /**
     * Constructor for the jvalidator
     * @param settings supplier for the upgrade settings
     */
    public UpgradeRulesValidator(Supplier<CommonSettings<UpgradeConfig, ?, ?>> settings) {
        // The supplier is passed on unchanged; nothing is read from it here.
        super(settings);

    }


    /**
     * The gear supplies every input the checks receive: its deploy mode, logger and follower flag,
     * and the gear itself for TargetCDBAvailability.
     */
    @Override
    public List<Validable<UpgradeConfig>> getValidations(UpgradeSettingsGear parameters) {

        // Deploy mode is read once and given to the three checks that take it:
        // RACInstancesRunning, OpenDbInRightState and PDBsAreOpenInRightState.
        DeployMode depMode = parameters.getDeployMode();

        // One logger is shared by every check that takes one; only Noncdb2PDBUpgMode and
        // TargetCDBAvailability are built without it.
        UpgLogger logger = parameters.getLogger();
        // Sixteen checks in a fixed order. Arrays.asList returns a fixed-size list, so callers can
        // replace entries, but adding or removing one throws UnsupportedOperationException.
        return Arrays.asList(
                Noncdb2PDBUpgMode.newInstance(),
                UnsupportedUpgradeVersion.newInstance(logger),
                NonCDBConversion.newInstance(logger),
                new UpgradeGLoginValidator(logger),
                TargetCDBAvailability.newInstance(parameters),
                WindowsServiceAvailability.newInstance(logger),
                RACInstancesRunning.newInstance(logger, depMode),
                ClusterConnectivity.newInstance(logger),
                TDEKeyCheck.newInstance(logger),
                RmanCatalogUser.newInstance(logger),
                OpenDbInRightState.newInstance(logger, depMode),
                RemoveRefreshablePdbs.newInstance(logger),
                PDBsAreOpenInRightState.newInstance(logger, depMode),
                PendingPlugInViolationsInSourceDB.newInstance(logger, parameters.isFollower()),
                MissingTemporaryTableSpace.newInstance(logger),
                NonClusterIntoCluster.newInstance(logger)
        );

    }


}
