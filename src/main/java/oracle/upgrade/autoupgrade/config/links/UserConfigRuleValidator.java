package oracle.upgrade.autoupgrade.config.links;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Applies the rules that bind the configurations of the entries to each other: two entries must not
 * work on the same database (same SID and source home), and two entries must not plug a PDB under the
 * same name into the same target CDB.
 */
public final class UserConfigRuleValidator extends FirstExecutionLink {

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        Map<String, String> databases = new HashMap<>();
        Map<String, String> targetPdbs = new HashMap<>();
        for (Map.Entry<String, UpgradeConfig> entry : gear.getUserConfigMap().entrySet()) {
            String prefix = entry.getKey();
            UpgradeConfig uc = entry.getValue();
            String database = (uc.getSID() + "@" + uc.getSourceHome()).toUpperCase(Locale.ENGLISH);
            String other = databases.putIfAbsent(database, prefix);
            if (other != null) {
                logger.errorBoth("UCR_SAME_DATABASE", uc.getSID(), other, prefix);
                addError(errors, prefix, lang.txt("UCR_SAME_DATABASE", uc.getSID(), other, prefix));
            }
            if (!uc.getOptionalTargetCdb().isPresent()) {
                continue;
            }
            String targetCdb = uc.getOptionalTargetCdb().get();
            for (Map.Entry<Container, PDBOptions> pdb : uc.getPdbOptionMap().entrySet()) {
                String targetName = pdb.getValue().getTargetName();
                String key = (targetCdb + "@" + uc.getTargetHome() + "/" + targetName).toUpperCase(Locale.ENGLISH);
                String otherPdb = targetPdbs.putIfAbsent(key, prefix);
                if (otherPdb != null && !otherPdb.equals(prefix)) {
                    logger.errorBoth("UCR_SAME_TARGET_PDB", targetName, targetCdb, otherPdb, prefix);
                    addError(errors, prefix, lang.txt("UCR_SAME_TARGET_PDB", targetName, targetCdb, otherPdb, prefix));
                }
            }
        }
    }
}
