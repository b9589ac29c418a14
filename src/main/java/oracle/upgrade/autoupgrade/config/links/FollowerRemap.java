package oracle.upgrade.autoupgrade.config.links;

import java.util.List;
import java.util.Map;

import oracle.commons.context.HWUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * A follower (the utility run by the leader on another node of a cluster, for a distributed upgrade) gets
 * the configuration of the leader, which names the instance of the leader's node. Each entry is remapped
 * to the instance of the database that runs on this node.
 */
public final class FollowerRemap extends FirstExecutionLink {
    @Override
    protected boolean isNeeded(UpgradeSettingsGear gear) {
        return gear.isFollower();
    }

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        String localHost = shortName(HWUtils.findHostname(logger));
        for (Map.Entry<String, UpgradeConfigBuilder> entry : gear.getBuilderMap().entrySet()) {
            UpgradeConfigBuilder builder = entry.getValue();
            UpgradeSourceDBValidator dbValidator = gear.getValidator(entry.getKey());
            // rows are instance@host@spfile
            List<String> instances = dbValidator.getNodeInstanceInfo();
            for (String row : instances) {
                String[] parts = row.split("@");
                if (parts.length >= 2 && shortName(parts[1].trim()).equalsIgnoreCase(localHost)) {
                    String instance = parts[0].trim();
                    logger.info(lang.entxt("LOG_ONE_VALUE", entry.getKey() + " " + builder.getSid() + " -> " + instance));
                    builder.sid(instance);
                    break;
                }
            }
        }
    }

    /**
     * @return the host name without its domain
     */
    static String shortName(String host) {
        int dot = host.indexOf('.');
        return dot > 0 ? host.substring(0, dot) : host;
    }
}
