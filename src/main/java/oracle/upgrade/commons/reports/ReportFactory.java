package oracle.upgrade.commons.reports;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * Creates the report files of one database for one stage. The factory carries either the check
 * results or the fixup results; the format, the name and the directory of the report are set before
 * each call of {@link #generateReport()}, which picks the reporter of the format and writes the file.
 * <p>
 * File names: the check reports are named after the database, {@code <db>_preupgrade.html} (or
 * {@code _postupgrade} for the post stages), {@code <db>_preupgrade.log} and {@code <db>_checklist.cfg}
 * with its {@code .xml} and {@code .json} copies; a report name set on the factory replaces the
 * database name ({@code <name>.html}, {@code <name>.xml}, {@code <name>_preupgrade.log},
 * {@code <name>_checklist.cfg}).
 *
 * @param <CONFIG> configuration of the database
 * @param <STAGE>  stage of the job
 */
public class ReportFactory<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> {

    private final Map<String, List<CheckResult<STAGE>>> checksList;
    private final Multimap<String, FixupResult> fixupsResult;
    private final SteadyData<CONFIG, STAGE> steadyData;
    private final CONFIG config;
    private final STAGE stage;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    private Format format = Format.HTML;
    private String reportName = null;
    private String reportBase = null;

    /**
     * Factory for the reports of check results
     *
     * @param checksList check results per container
     * @param steadyData steady data of the database
     * @param config     configuration of the database
     * @param stage      stage of the report
     * @param logger     logger to use
     */
    public ReportFactory(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData,
                         CONFIG config, STAGE stage, UpgLogger logger) {
        this.checksList = checksList;
        this.fixupsResult = null;
        this.steadyData = steadyData;
        this.config = config;
        this.stage = stage;
        this.logger = logger;
    }

    /**
     * Factory for the reports of fixup results
     *
     * @param fixupsResult fixup results per container
     * @param steadyData   steady data of the database
     * @param config       configuration of the database
     * @param stage        stage of the report
     * @param logger       logger to use
     */
    public ReportFactory(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData,
                         CONFIG config, STAGE stage, UpgLogger logger) {
        this.checksList = null;
        this.fixupsResult = fixupsResult;
        this.steadyData = steadyData;
        this.config = config;
        this.stage = stage;
        this.logger = logger;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setReportBase(String reportBase) {
        this.reportBase = reportBase;
    }

    /**
     * @return the full path of the report file of the current format and name
     */
    public String getReportLocation() {
        String base = reportBase != null ? reportBase : config.getLogDir();
        return Paths.get(base, getFileName()).toString();
    }

    /**
     * Generates the report of the current format and writes it to {@link #getReportLocation()}.
     *
     * @throws IOException if the report cannot be written
     */
    public void generateReport() throws IOException {
        String target = getReportLocation();
        logger.info(lang.entxt("REPORT_LOCATION", format, target));
        createReporter().generateReport(target);
    }

    private Reporter<CONFIG, STAGE> createReporter() {
        switch (format) {
            case XML:
                return checksList != null ?
                        new XmlReporter<>(checksList, steadyData, config, stage, logger) :
                        new XmlReporter<>(fixupsResult, steadyData, config, stage, logger);
            case CFG:
                return new CfgReporter<>(checksList, checksList, config, stage, steadyData, logger);
            case LOG:
            case TEXT:
                return new LogReporter<>(checksList, steadyData, config, stage, logger);
            case HTML:
            default:
                return checksList != null ?
                        new ChecksHtmlReporter<>(checksList, steadyData, config, stage, logger) :
                        new FixupsHtmlReporter<>(fixupsResult, steadyData, config, stage, logger);
        }
    }

    private String getFileName() {
        String dbName = config.getDbName().toLowerCase();
        String name = reportName != null ? reportName : dbName;
        String upgradeSuffix = stage.isPost() ? "_postupgrade" : "_preupgrade";
        switch (format) {
            case CFG:
                return name + "_checklist.cfg";
            case LOG:
                return name + upgradeSuffix + ".log";
            case TEXT:
                return name + upgradeSuffix + ".txt";
            case XML:
                return (reportName != null ? reportName : dbName + upgradeSuffix) + ".xml";
            case HTML:
            default:
                return (reportName != null ? reportName : dbName + upgradeSuffix) + ".html";
        }
    }
}
