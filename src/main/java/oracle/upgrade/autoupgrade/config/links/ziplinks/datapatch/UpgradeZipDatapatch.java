package oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.links.ziplinks.ZipDatapatch;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

/**
 * Packs the logs of the SQL patching tool (datapatch) of the databases asked for. Besides those under
 * the ORACLE_BASE of their homes, the releases an upgrade starts from may have written them in the home
 * itself ({@code <ORACLE_HOME>/cfgtoollogs/sqlpatch}), and a database turned into a PDB is patched in its
 * target CDB, whose home is the target home.
 */
public final class UpgradeZipDatapatch extends ZipDatapatch<UpgradeSettingsGear> {
    private static final String[] SQLPATCH_DIR = {"cfgtoollogs", "sqlpatch"};

    @Override
    protected Set<Path> datapatchLogDirs(UpgradeSettingsGear gear, FileParser parser, String prefix) {
        final Set<Path> dirs = super.datapatchLogDirs(gear, parser, prefix);
        addHomeDir(dirs, CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sourceHome, prefix, "N/A"));
        addHomeDir(dirs, CommonConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetHome, prefix, "N/A"));
        return dirs;
    }

    private static void addHomeDir(Set<Path> dirs, String home) {
        if (home.equals("N/A")) {
            return;
        }
        final Path dir = Paths.get(home, SQLPATCH_DIR);
        if (Files.isDirectory(dir)) {
            dirs.add(dir);
        }
    }
}
