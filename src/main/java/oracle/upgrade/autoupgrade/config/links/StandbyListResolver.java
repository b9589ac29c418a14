/*
 * The target CDB of each entry is reached through a new UpgradeSourceDBValidator, built from the
 * entry's target home, base, TNS and LDAP directories. Entries with no target CDB, or whose target
 * CDB is down, are skipped and keep their builder unchanged. Otherwise the builder's targetOnDG
 * flag and standby PDB set are written from the validator's standby answer and from
 * manage_standbys_clause.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * For the entries that plug PDBs into a target CDB, finds whether the target CDB is protected by standby
 * databases. If it is, the PDBs plugged in are created on the standbys too, and their files must be
 * there already, unless manage_standbys_clause leaves the standbys out (STANDBYS=NONE): the builder gets
 * the PDBs whose files the standbys reuse.
 */
public final class StandbyListResolver extends FirstExecutionLink {
    /**
     * The clause is compared to this only after all whitespace is removed and it is upper-cased.
     */
    private static final String STANDBYS_NONE = "STANDBYS=NONE";

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        FileParser parser = gear.getConfigFileParser();
        for (Map.Entry<String, UpgradeConfigBuilder> entry : gear.getBuilderMap().entrySet()) {
            String prefix = entry.getKey();
            UpgradeConfigBuilder builder = entry.getValue();
            String targetCdb = CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetCdb, prefix, "N/A");
            if (targetCdb.equals("N/A")) {
                continue;
            }
            UpgradeSourceDBValidator targetCDB = new UpgradeSourceDBValidator(
                    CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetHome, prefix, "N/A"),
                    targetCdb,
                    gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.targetBase),
                    UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetTnsAdminDir, prefix, "N/A"),
                    UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetLdapAdminDir, prefix, "N/A"),
                    gear, true, null);
            // When the target CDB is not up, only its status is logged, and neither targetOnDG nor
            // the standby set is written for this entry.
            if (!targetCDB.getDBUp()) {
                logger.info(lang.entxt("LOG_ONE_VALUE", prefix + " target CDB " + targetCdb + " " + targetCDB.getDbStatus()));
                continue;
            }
            boolean targetOnDG = targetCDB.isStandby();
            String clause = CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.manageStandbysClause, prefix, "N/A");
            // For example, "standbys = None" becomes "STANDBYS=NONE" and leaves the standbys out,
            // while "STANDBYS=ALL" or "N/A" does not.
            boolean standbysLeftOut = clause.replaceAll("\\s+", "").toUpperCase(Locale.ENGLISH).equals(STANDBYS_NONE);
            Set<String> standbyPdbs = new LinkedHashSet<>();
            // Names come from the PDB list the builder holds at this point; the LinkedHashSet
            // keeps their order and drops duplicate names. The set stays empty when the target is
            // not on Data Guard or the standbys are left out.
            if (targetOnDG && !standbysLeftOut) {
                for (Container container : builder.getPdbList()) {
                    standbyPdbs.add(container.getName());
                }
            }
            logger.info(lang.entxt("LOG_ONE_VALUE", prefix + " standby PDBs " + standbyPdbs));
            builder.targetOnDG(targetOnDG);
            // The set is non-empty only when the target is on Data Guard, the clause is not
            // STANDBYS=NONE, and the builder lists at least one PDB.
            builder.standbyPdbSet(targetOnDG ? standbyPdbs : Collections.emptySet());
        }
    }
}
