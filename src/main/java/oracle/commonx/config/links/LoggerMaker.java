package oracle.commonx.config.links;

import java.nio.file.Path;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonGear;
import oracle.commons.examiner.Examiner;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;

/**
 * Creates and initializes a UpgLogger instance.
 *
 * The appender names are generated from the filesystem name of the utility.
 *
 * The Gear instance is initialized with a UpgLogger instance.
 *
 */
public final class LoggerMaker<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();

    private final String utilityName = BootSettings.utilityName.get();

    private final String[] args;

    private final String jarPath = Utilities.runningInsideAU(LoggerMaker.class)  //Represented classname and the code source
            .map(Path::toString)                         // Get the path of an AU jar
            .orElse("");

    /**
     * Constructor
     *
     * @param args Command line arguments
     */
    public LoggerMaker(final String[] args) {
        this.args = args;
    }

    /**
     * Method that creates a logger and sets it to the gear.
     *
     * @param gear Gear object
     */
    @Override
    public void process(final GEAR gear) {
        if (gear.isDebug()) {
            // Used here due to logger instance not exists yet
            StdUtil.errPrintln(this.getClass().getName());
        }

        final String baseName = BootSettings.getOptions().getUtility()
                .orElseThrow(IllegalStateException::new)
                .getFilesystemName();

        final String logName = String.format("%s.log", baseName);
        final String userName = String.format("%s_user.log", baseName);
        final String incidentsName = String.format("%s_err.log", baseName);

        final UpgLogger logger = new UpgLoggerBuilder(gear.getLogsBase())
                .newAppender(logName)
                .newLocalAppender(userName)
                .newIncidentsAppender(incidentsName)
                .debug(gear.isDebug())
                .create();

        logger.info(lang.entxt("LM_3",
                Utilities.generateSymbolHeader(20, '-'),
                utilityName.toUpperCase().replace(" ", "_"),
                Utilities.genUUID(),
                (gear.getDeployMode() != null) ? gear.getDeployMode().userDeployMode().name() : "",
                Utilities.generateSymbolHeader(20, '-')));

        if (gear.getDeployMode() != null) {
            logger.info(lang.entxt("LM_1",
                    utilityName,
                    gear.getDeployMode().userDeployMode().name()));
        } else {
            logger.info(lang.entxt("LM_2", utilityName));
        }

        gear.setLogger(logger);

        // Print to logger the Build information
        Utilities.printBuildInfo(logger, gear.getBuildInfo());
        // Add buildInfo to Examiner context
        Examiner.getExaminer().addBuildInfo(gear.getBuildInfo());

        final String cmdLine = String.join(" ", this.args);
        logger.info(lang.entxt("UCF_COMMAND_LINE", cmdLine));
        Examiner.getExaminer().addCommandLine(cmdLine);

        logger.info(lang.entxt("LM_4", jarPath));
        logger.info(lang.entxt("LM_5", gear.getUserConfigFile()));
        gear.getConfigFileParser().getFileFilter().logOrPrintExcludedLines(logger);

        Utilities.logSystemProperties(logger);
        this.nextLink(gear);
    }
}
