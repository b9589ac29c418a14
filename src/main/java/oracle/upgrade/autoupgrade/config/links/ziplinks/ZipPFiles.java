/*
 * Copies the parameter files named by the four during-upgrade and after-upgrade add and delete
 * parameters into the staging area of a zip. Global values go to pfiles/global, and values set
 * locally on an entry go to pfiles/<SID>. Entries are limited to the SID list when it is not
 * empty, and nothing is packed when there is no configuration file parser.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.links.ziplinks.ZipLink;
import oracle.commonx.config.links.ziplinks.ZipPacker;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * Packs the parameter files the configuration names (the parameters added to or removed from the
 * database's parameter file during and after the upgrade): the global ones under {@code pfiles/global},
 * those of each database asked for under {@code pfiles/<SID>}.
 */
public final class ZipPFiles implements ZipLink<UpgradeSettingsGear> {
    static final String PFILES_DIR = "pfiles";
    static final String GLOBAL_DIR = "global";
    private static final List<ConfigParameter> PFILE_PARAMETERS = Arrays.asList(
            UpgradeConfigParameters.addDuringUpg,
            UpgradeConfigParameters.delDuringUpg,
            UpgradeConfigParameters.addAfterUpg,
            UpgradeConfigParameters.delAfterUpg);

    private final Language lang = Language.getInstance();

    @Override
    public void addFiles(UpgradeSettingsGear gear, Path stagingDir, ZipPacker packer) throws IOException {
        final FileParser parser = gear.getConfigFileParser();
        if (parser == null) {
            return;
        }
        final UpgLogger logger = gear.getLogger();
        final Path pfilesDir = stagingDir.resolve(PFILES_DIR);
        for (ConfigParameter param : PFILE_PARAMETERS) {
            // An unset global value comes back as an empty Optional, which copy skips.
            copy(CommonConfigUtils.getGlobalValue(parser, param), pfilesDir.resolve(GLOBAL_DIR), packer, logger);
        }
        for (String prefix : parser.getUsablePrefixes()) {
            final String sid = CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sid, prefix, "N/A");
            // An empty SID list packs every entry; otherwise the SID is matched
            // case-insensitively, so orcl matches ORCL.
            if (!gear.getSidList().isEmpty() && gear.getSidList().stream().noneMatch(sid::equalsIgnoreCase)) {
                continue;
            }
            for (ConfigParameter param : PFILE_PARAMETERS) {
                // Only locally defined values count, so a global value an entry inherits is not
                // packed a second time under its SID.
                if (CommonConfigUtils.isDefinedLocally(parser, param, prefix)) {
                    copy(CommonConfigUtils.getValue(parser, param, prefix), pfilesDir.resolve(sid), packer, logger);
                }
            }
        }
    }

    private void copy(Optional<String> file, Path targetDir, ZipPacker packer, UpgLogger logger) throws IOException {
        if (!file.isPresent()) {
            return;
        }
        final Path pfile = Paths.get(file.get());
        // A missing file or a directory only logs a warning, so one bad path does not stop the
        // packing of the rest.
        if (!Files.isRegularFile(pfile)) {
            logger.warn(lang.entxt("FILE_NOT_READABLE", pfile));
            return;
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", pfile, targetDir));
        // Only the file name is kept: /u01/pf/add.ora set globally lands at pfiles/global/add.ora.
        packer.copy(pfile, targetDir.resolve(pfile.getFileName().toString()));
    }
}
