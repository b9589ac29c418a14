/*
 * Reads each entry's source_dblink keys and parses their values into database links. It then
 * queries each source database for its name, unique name, CDB flag, release and host, and gives
 * the resulting clones to the entry's builder. Entries with no such keys are left untouched. A
 * ConfigurationError from any link of an entry means none of that entry's clones are set, and the
 * error is recorded against its prefix. The other entries carry on, and FirstExecutionLink reports
 * the gathered errors after processEntries returns.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commons.context.HWUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves the databases an entry clones over database links into PDBs of its target CDB (relocate,
 * refreshable clones). Each is given as {@code <prefix>.source_dblink.<source>=<link> [<refresh>]}: the
 * source PDB (or the source non-CDB's name) and the database link that reaches it from the target CDB;
 * {@code <refresh>} is a number of minutes for a refreshable clone, MANUAL for a refreshable clone
 * refreshed by hand, none for a plain clone. The source database is asked, through the link in deploy
 * mode and directly in the other modes, what it is; the clones go to the builder of the entry.
 */
public final class DBLinkResolver extends FirstExecutionLink {
    /**
     * Refresh word for a refreshable clone refreshed by hand, matched without regard to case.
     */
    private static final String MANUAL = "MANUAL";

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        for (Map.Entry<String, UpgradeConfigBuilder> entry : gear.getBuilderMap().entrySet()) {
            String prefix = entry.getKey();
            // The links come back ordered by source name, so the clones reach the builder in that
            // order.
            Map<String, String> links = findLinks(gear.getConfigFileParser(), prefix);
            if (links.isEmpty()) {
                continue;
            }
            try {
                List<ClonedDB> clones = new ArrayList<>();
                for (Map.Entry<String, String> link : links.entrySet()) {
                    clones.add(resolveClone(gear, prefix, link.getKey(), link.getValue()));
                }
                logger.info(lang.entxt("LOG_ONE_VALUE", clones));
                // The builder gets the complete list only after every link of the entry has
                // resolved.
                entry.getValue().clonedDBs(clones);
            } catch (ConfigurationError e) {
                logger.error(e.getMessage(), e);
                addError(errors, prefix, e.getMessage());
            }
        }
    }

    /**
     * @return the value of each source_dblink entry of the prefix, by source name
     */
    private Map<String, String> findLinks(FileParser parser, String prefix) {
        String base = UpgradeConfigParameters.sourceDbLink.getLocalKey(prefix) + ".";
        Map<String, String> links = new LinkedHashMap<>();
        parser.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith(base) && key.length() > base.length())
                .sorted()
                .forEach(key -> links.put(key.substring(base.length()), parser.getPropertyValue(key)));
        return links;
    }

    private ClonedDB resolveClone(UpgradeSettingsGear gear, String prefix, String source, String rawValue) {
        // Splits on runs of whitespace after trimming. "lnk 30" gives two parts and "lnk" gives
        // one. An all-blank value gives one empty part, and null gives none; both are rejected
        // below.
        String[] parts = rawValue == null ? new String[0] : rawValue.trim().split("\\s+");
        String entryKey = UpgradeConfigParameters.sourceDbLink.getLocalKey(prefix) + "." + source;
        if (parts.length == 0 || parts.length > 2 || parts[0].isEmpty()) {
            throw new ConfigurationError(lang.txt("INVALID_VALUE", entryKey, rawValue));
        }
        DBLink dbLink;
        if (parts.length == 1) {
            dbLink = DBLink.newInstanceCloneOnly(parts[0]);
        } else if (parts[1].equalsIgnoreCase(MANUAL)) {
            dbLink = DBLink.newInstanceNoAutoRefresh(parts[0]);
        } else {
            try {
                int refreshRate = Integer.parseInt(parts[1]);
                // Zero or negative minutes take the same path as text that does not parse, so "lnk
                // 0" and "lnk abc" both give INVALID_VALUE with the cause attached.
                if (refreshRate <= 0) {
                    throw new NumberFormatException(parts[1]);
                }
                dbLink = DBLink.newInstance(parts[0], refreshRate);
            } catch (NumberFormatException e) {
                throw new ConfigurationError(lang.txt("INVALID_VALUE", entryKey, rawValue), e);
            }
        }

        // In deploy mode the target CDB runs the queries across the link. In the other modes the
        // source is queried directly and the link suffix stays empty.
        boolean isDeploy = gear.getDeployMode().isDeploy();
        UpgLogger logger = gear.getLogger();
        Optional<ExecuteSql> client = isDeploy
                ? UpgradeConfigUtils.targetCDBClient(gear, prefix, logger, gear.getConfigFilesBase())
                : UpgradeConfigUtils.sourceDBClient(gear, prefix, logger, gear.getConfigFilesBase());
        // A missing client is reported as an unset home key of the prefix: target_home in deploy
        // mode, source_home otherwise.
        ExecuteSql sql = client.orElseThrow(() -> new ConfigurationError(lang.txt("UCF_LOCAL_PARAM_NO_VAL",
                (isDeploy ? UpgradeConfigParameters.targetHome : UpgradeConfigParameters.sourceHome).getLocalKey(prefix))));
        String sqlLink = isDeploy ? dbLink.getSqlLink() : "";

        // The values are joined with ':_:' so that each query returns one column; for example
        // "ORCL:_:ORCL_A:_:NO" splits into three parts.
        String database = query(sql, String.format(
                "select name || ':_:' || db_unique_name || ':_:' || cdb from sys.v_$database%s;", sqlLink), entryKey);
        String instance = query(sql, String.format(
                "select nvl(version_full, version) || ':_:' || host_name from sys.v_$instance%s;", sqlLink), entryKey);
        // The -1 limit keeps trailing empty fields, so a blank last value still gives the expected
        // count instead of a shorter array.
        String[] dbParts = database.split(":_:", -1);
        String[] instParts = instance.split(":_:", -1);
        if (dbParts.length != 3 || instParts.length != 2) {
            throw new ConfigurationError(lang.txt("INVALID_VALUE", entryKey, database + " " + instance));
        }
        // Any CDB answer other than YES counts as a non-CDB, which uses the database's own names.
        // Otherwise the source is a PDB, so its name is the upper-cased source key, which also
        // serves as the unique name.
        boolean isNonCDB = !dbParts[2].trim().equalsIgnoreCase("YES");
        String remoteDbName = isNonCDB ? dbParts[0].trim() : source.toUpperCase(Locale.ENGLISH);
        String remoteDbUniqueName = isNonCDB ? dbParts[1].trim() : remoteDbName;
        String dbVersion = instParts[0].trim();
        // Host names are compared without their domains and without regard to case, so node1.dom
        // and NODE1 match.
        boolean sameSystem = sameHost(instParts[1].trim(), HWUtils.findHostname(logger));

        // The target_pdb_name for this source is looked up in lower case under the prefix. When it
        // is unset, the PDB takes the remote database's name.
        String targetPdbKey = prefix + "." + UpgradeConfigParameters.targetPdbName.getName(source).toLowerCase(Locale.ENGLISH);
        String configuredName = gear.getConfigFileParser().getOrDefault(targetPdbKey, "N/A");
        String name = !configuredName.equals("N/A") ? configuredName : remoteDbName;
        logger.debug("clone " + source + " over " + dbLink + " as " + name);
        return new ClonedDB(name, isNonCDB, dbLink, false, remoteDbName, remoteDbUniqueName, dbVersion, sameSystem, false);
    }

    private String query(ExecuteSql sql, String query, String entryKey) {
        try {
            String result = sql.simpleQuery(query);
            // A null result, meaning no row, becomes a configuration error naming the entry. An
            // SQLException is wrapped with its message, so processEntries records both cases the
            // same way.
            if (result == null) {
                throw new ConfigurationError(lang.txt("RDR_M2", entryKey));
            }
            return result;
        } catch (SQLException e) {
            throw new ConfigurationError(lang.txt("ERROR_SUMMARY", e.getMessage()), e);
        }
    }

    private static boolean sameHost(String remoteHost, String localHost) {
        return FollowerRemap.shortName(remoteHost).equalsIgnoreCase(FollowerRemap.shortName(localHost));
    }
}
