package oracle.commonx.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.links.ziplinks.ZipLink;
import oracle.commonx.config.links.ziplinks.ZipPacker;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Handles the zip option: packs into one zip file the configuration file, the logs of the utility (global
 * logs folder) and the logs of the jobs of the databases asked for (all, or the SIDs given), with the parts
 * each utility adds (its zip links), leaving out what the exclusion list names. Then the start ends.
 * <p>
 * The zip file is the destination given when it ends with {@code .zip}; otherwise the destination is a
 * folder, where the file is named after the utility and the time.
 *
 * @param <GEAR> gear of the utility
 */
public final class ZipMaker<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    static final String CONFIG_DIR = "config";
    static final String GLOBAL_DIR = "global";
    static final String JOBS_DIR = "jobs";

    private final Language lang = Language.getInstance();
    private final ZipLink<GEAR> firstZipLink;
    private final ZipLink<GEAR> secondZipLink;

    /**
     * @param firstZipLink  a part the utility packs
     * @param secondZipLink another part the utility packs
     */
    public ZipMaker(ZipLink<GEAR> firstZipLink, ZipLink<GEAR> secondZipLink) {
        this.firstZipLink = firstZipLink;
        this.secondZipLink = secondZipLink;
    }

    /**
     * @param <GEAR> gear of the utility
     * @return a part that packs nothing, for a utility with less parts
     */
    public static <GEAR extends CommonGear<?, ?, ?, ?>> ZipLink<GEAR> getEmptyZipLink() {
        return (gear, stagingDir, packer) -> {
            // nothing to add
        };
    }

    @Override
    public void process(GEAR gear) {
        if (!gear.isZip()) {
            nextLink(gear);
            return;
        }
        final UpgLogger logger = gear.getLogger();
        if (gear.getConfigFileParser() == null && gear.getUserConfigFile() != null) {
            // the zip option reads the configuration file only to find the files of its databases
            try {
                gear.setConfigFileParser(FileParser.newInstanceWithNormalizedKeys(gear.getUserConfigFile()));
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        final Path zipFile = zipFile(gear);
        final ZipPacker packer = new ZipPacker(gear.getZipExclusionList());
        Path stagingDir = null;
        try {
            stagingDir = Files.createTempDirectory(BootSettings.getOptions().getUtility()
                    .map(Utility::getZipPrefix).orElse("zip_"));
            if (gear.getUserConfigFile() != null) {
                final Path configFile = Paths.get(gear.getUserConfigFile());
                packer.copy(configFile, stagingDir.resolve(CONFIG_DIR).resolve(configFile.getFileName().toString()));
            }
            if (gear.getLogsBase() != null) {
                packer.copy(Paths.get(gear.getLogsBase()), stagingDir.resolve(GLOBAL_DIR));
            }
            addJobLogs(gear, stagingDir, packer);
            firstZipLink.addFiles(gear, stagingDir, packer);
            secondZipLink.addFiles(gear, stagingDir, packer);
            ZipPacker.pack(stagingDir, zipFile);
        } catch (IOException e) {
            logger.error(lang.entxt("OP_ZIP_ERROR", BootSettings.utilityName.get(), zipFile), e);
            throw new ConfigurationError(lang.txt("OP_ZIP_ERROR", BootSettings.utilityName.get(), zipFile), e);
        } finally {
            if (stagingDir != null) {
                try {
                    Utilities.deletePath(stagingDir, logger);
                } catch (IOException e) {
                    logger.warn(lang.entxt("LOG_ONE_VALUE", e.getMessage()), e);
                }
            }
        }
        StdUtil.println(lang.txt("OP_FILE_CREATED", zipFile));
        logger.info(lang.entxt("OP_FILE_CREATED", zipFile));
        throw new BootStopRequest();
    }

    private Path zipFile(GEAR gear) {
        final Path destination = gear.getZipDestination() != null ? gear.getZipDestination().toPath()
                : Paths.get("").toAbsolutePath();
        if (destination.toString().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
            return destination;
        }
        final String prefix = BootSettings.getOptions().getUtility().map(Utility::getZipPrefix).orElse("");
        return destination.resolve(prefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + ".zip");
    }

    /**
     * Packs the logs folder of each database asked for, under {@code jobs/<SID>}.
     */
    private void addJobLogs(GEAR gear, Path stagingDir, ZipPacker packer) throws IOException {
        final FileParser parser = gear.getConfigFileParser();
        if (parser == null) {
            return;
        }
        for (String prefix : parser.getUsablePrefixes()) {
            final String sid = CommonConfigUtils.getValueOrDefault(parser, CommonConfigParameters.sid, prefix, "N/A");
            if (!gear.getSidList().isEmpty() && gear.getSidList().stream().noneMatch(sid::equalsIgnoreCase)) {
                continue;
            }
            final String logDir = CommonConfigUtils.getValueOrDefault(parser, CommonConfigParameters.logsDirectory,
                    prefix, "N/A");
            if (logDir.equals("N/A")) {
                continue;
            }
            final Path sidLogs = Paths.get(logDir, sid);
            packer.copy(Files.isDirectory(sidLogs) ? sidLogs : Paths.get(logDir),
                    stagingDir.resolve(JOBS_DIR).resolve(sid));
        }
    }
}
