package oracle.upgrade.autoupgrade.config.links;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.autoupgrade.config.links.incList.DeployResolver;
import oracle.upgrade.autoupgrade.config.links.incList.RelocateResolver;
import oracle.upgrade.autoupgrade.config.links.incList.Resolvable;
import oracle.upgrade.autoupgrade.config.links.incList.UpgModeResolver;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves the database of each entry: checks it can be reached, and puts its version, CDB status and
 * the containers the job works on (the inclusion list) in the builder of the entry. The resolver
 * depends on the entry: in upgrade mode the database already runs from the target home; an entry
 * relocating over database links reads its containers through them; any other starts from the source
 * database. A non-CDB that becomes a PDB of a target CDB is the one container of its list.
 */
public final class InclusionListResolver extends FirstExecutionLink {

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        for (Map.Entry<String, UpgradeConfigBuilder> entry : gear.getBuilderMap().entrySet()) {
            String prefix = entry.getKey();
            UpgradeConfigBuilder builder = entry.getValue();
            try {
                getResolver(prefix, builder, gear).resolve();
                addNonCdbContainer(prefix, builder, gear);
            } catch (ConfigurationError e) {
                logger.error(e.getMessage(), e);
                addError(errors, prefix, e.getMessage());
            }
        }
    }

    private Resolvable getResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        DeployMode deployMode = gear.getDeployMode();
        if (deployMode == DeployMode.UPGRADE) {
            return new UpgModeResolver(prefix, builder, gear);
        }
        if (!builder.getClonedDBs().isEmpty()) {
            return deployMode.isDeploy()
                    ? RelocateResolver.targetRelocateResolver(prefix, builder, gear)
                    : RelocateResolver.sourceRelocateResolver(prefix, builder, gear);
        }
        return new DeployResolver(prefix, builder, gear);
    }

    /**
     * A non-CDB with a target CDB is turned into a PDB: it is the container the job works on.
     */
    private void addNonCdbContainer(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        String targetCdb = CommonConfigUtils.getValueOrDefault(gear.getConfigFileParser(), UpgradeConfigParameters.targetCdb, prefix, "N/A");
        if (builder.isCdb() || !builder.getPdbList().isEmpty() || targetCdb.equals("N/A")) {
            return;
        }
        UpgradeSourceDBValidator dbValidator = gear.getValidator(prefix);
        String[] ids;
        try {
            ids = dbValidator.getDatabaseIds();
        } catch (SQLException e) {
            throw new ConfigurationError(lang.txt("ERROR_SUMMARY", e.getMessage()), e);
        }
        String guid = ids.length > 1 ? ids[1] : "N/A";
        Container nonCdb = Container.newNonCDBInstance(builder.getSid(), ids[0], guid);
        builder.pdbs(new ArrayList<>(Collections.singletonList(nonCdb)));
    }
}
