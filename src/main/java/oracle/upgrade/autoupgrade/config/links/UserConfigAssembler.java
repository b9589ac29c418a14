/*
 * Reports, as warnings only, databases that an entry here shares with another configuration file
 * run from this host under a different logs folder. processEntries keys each entry prefix to an
 * upper-cased SID@home string and gets the other files from otherConfigFiles, which reads the
 * configuration pointers file. It then parses each of those files and compares every usable prefix
 * there against every entry here.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Assembles the list of the databases the run works on, one by entry of the configuration file, and
 * sets it against the other configuration files run from this host (the configuration pointers file
 * lists them): a database that another configuration file works on too, with other logs, is reported,
 * since the two runs would not see each other's jobs.
 */
public final class UserConfigAssembler extends FirstExecutionLink {
    /**
     * Found with lastIndexOf, so a configuration path that itself holds this text stays whole.
     */
    private static final String POINTER_SEPARATOR = " -> ";

    @Override
    protected void processEntries(UpgradeSettingsGear gear, UpgLogger logger, Map<String, List<String>> errors) {
        Map<String, String> databases = new LinkedHashMap<>();
        for (Map.Entry<String, UpgradeConfigBuilder> entry : gear.getBuilderMap().entrySet()) {
            UpgradeConfigBuilder builder = entry.getValue();
            // Falls back to the target home when no source home is set.
            String home = builder.getSourceHome() != null ? builder.getSourceHome() : builder.getTargetHome();
            databases.put(entry.getKey(), database(builder.getSid(), home));
            logger.info(lang.entxt("LOG_ONE_VALUE", entry.getKey() + " " + builder.getSid() + " " + home));
        }
        for (Map.Entry<Path, String> other : otherConfigFiles(gear, logger).entrySet()) {
            FileParser parser;
            try {
                parser = FileParser.newInstanceWithNormalizedKeys(other.getKey().toString());
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
                continue;
            }
            for (String otherPrefix : parser.getUsablePrefixes()) {
                // The other file is read by source home only; a missing SID or home becomes N/A,
                // giving N/A@N/A.
                String otherDatabase = database(
                        CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sid, otherPrefix, "N/A"),
                        CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sourceHome, otherPrefix, "N/A"));
                databases.forEach((prefix, database) -> {
                    if (database.equals(otherDatabase)) {
                        logger.warnBoth("UCA_DB_IN_OTHER_CONFIG", gear.getBuilderMap().get(prefix).getSid(), prefix,
                                other.getKey(), other.getValue());
                    }
                });
            }
        }
    }

    private static String database(String sid, String home) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale: orcl with /u01/db
        // and ORCL with /U01/DB both give ORCL@/U01/DB.
        return (sid + "@" + home).toUpperCase(Locale.ENGLISH);
    }

    /**
     * @return the other configuration files the pointers file lists, with the logs folder of each
     */
    private Map<Path, String> otherConfigFiles(UpgradeSettingsGear gear, UpgLogger logger) {
        Map<Path, String> others = new LinkedHashMap<>();
        // Without a pointers file or a user configuration file there is nothing to compare, so the
        // result is empty.
        if (gear.getConfigPointerFile() == null || gear.getUserConfigFile() == null) {
            return others;
        }
        Path pointerFile = Paths.get(gear.getConfigPointerFile());
        if (!Files.isReadable(pointerFile)) {
            return others;
        }
        // Normalized the same way as the paths read below, so another spelling of this same file
        // still compares equal.
        Path current = Paths.get(gear.getUserConfigFile()).toAbsolutePath().normalize();
        List<String> lines;
        try {
            lines = Files.readAllLines(pointerFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return others;
        }
        for (String line : lines) {
            // <time> <configuration file> -> <global logs folder>
            int arrow = line.lastIndexOf(POINTER_SEPARATOR);
            // The first space ends the time field: for t1 /cfg/b.cfg -> /logs/b the file is
            // /cfg/b.cfg and the logs folder is /logs/b.
            int space = line.indexOf(' ');
            if (arrow < 0 || space < 0 || space >= arrow) {
                continue;
            }
            String logsBase = line.substring(arrow + POINTER_SEPARATOR.length()).trim();
            Path configFile = Paths.get(line.substring(space + 1, arrow).trim()).toAbsolutePath().normalize();
            // Leaves out this run's own file, unreadable files and files sharing this run's global
            // logs folder; a file listed twice keeps its first position and the logs folder of its
            // last line.
            if (!configFile.equals(current) && Files.isReadable(configFile)
                    && !logsBase.equals(gear.getGlobalLogsBase())) {
                others.put(configFile, logsBase);
            }
        }
        return others;
    }
}
