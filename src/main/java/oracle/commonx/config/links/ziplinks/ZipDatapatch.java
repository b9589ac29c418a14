package oracle.commonx.config.links.ziplinks;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Packs the logs of the SQL patching tool (datapatch) of the databases asked for: they are kept under
 * {@code <ORACLE_BASE>/cfgtoollogs/sqlpatch} of the homes the databases run from. Each base found is packed
 * once, under {@code datapatch/<SID>}.
 *
 * @param <GEAR> gear of the utility
 */
public class ZipDatapatch<GEAR extends CommonGear<?, ?, ?, ?>> implements ZipLink<GEAR> {

    static final String DATAPATCH_DIR = "datapatch";

    protected final Language lang = Language.getInstance();

    @Override
    public void addFiles(GEAR gear, Path stagingDir, ZipPacker packer) throws IOException {
        final UpgLogger logger = gear.getLogger();
        final FileParser parser = gear.getConfigFileParser();
        if (parser == null) {
            return;
        }
        final Set<Path> packed = new LinkedHashSet<>();
        for (String prefix : parser.getUsablePrefixes()) {
            final String sid = CommonConfigUtils.getValueOrDefault(parser, CommonConfigParameters.sid, prefix, "N/A");
            if (!gear.getSidList().isEmpty() && gear.getSidList().stream().noneMatch(sid::equalsIgnoreCase)) {
                continue;
            }
            for (Path logDir : datapatchLogDirs(gear, parser, prefix)) {
                if (packed.add(logDir.toAbsolutePath().normalize())) {
                    logger.info(lang.entxt("LOG_TWO_VALUES", sid, logDir));
                    packer.copy(logDir, stagingDir.resolve(DATAPATCH_DIR).resolve(sid)
                            .resolve(String.valueOf(packed.size())));
                }
            }
        }
    }

    /**
     * @param gear   gear of the run
     * @param parser the configuration file
     * @param prefix prefix of a database
     * @return the folders of the datapatch logs of the database: those of the ORACLE_BASE of its source and
     * target homes
     */
    protected Set<Path> datapatchLogDirs(GEAR gear, FileParser parser, String prefix) {
        final Set<Path> dirs = new LinkedHashSet<>();
        final String sourceBase = CommonConfigUtils.getOracleBaseValue(parser, prefix,
                CommonConfigParameters.sourceHome, CommonConfigParameters.sourceBase, gear.getLogger());
        addSqlpatchDir(dirs, sourceBase);
        final String targetHome = CommonConfigUtils.getValueOrDefault(parser, CommonConfigParameters.targetHome,
                prefix, "N/A");
        if (!targetHome.equals("N/A")) {
            addSqlpatchDir(dirs, gear.getTargetOracleBaseValue(prefix, sourceBase));
        }
        return dirs;
    }

    private static void addSqlpatchDir(Set<Path> dirs, String oracleBase) {
        if (oracleBase != null && !oracleBase.equals("N/A")) {
            dirs.add(Paths.get(oracleBase, "cfgtoollogs", "sqlpatch"));
        }
    }
}
