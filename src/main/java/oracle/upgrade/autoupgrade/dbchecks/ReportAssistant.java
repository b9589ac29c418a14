/*
 * Builds the report files for one database and one stage by driving a ReportFactory. The static
 * factories choose the stage through StageMapper and wrap either a map of check results or a
 * multimap of fixup results. Each instance carries exactly one of the two and leaves the other
 * null. Each create method builds a fresh ReportFactory from that data, points it at the stage's
 * directory under the config, then sets name and format before every generateReport call. The
 * factory is reused within a method, so every setting stays in force until changed. IOExceptions
 * are wrapped as COM121, COM122 or COM123 depending on which output failed.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM121;
import oracle.commons.utils.errors.COM122;
import oracle.commons.utils.errors.COM123;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.reports.Format;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * Assistant for creating reports in AutoUpgrade. It wraps the "ReportFactory"
 * and takes care of where to store the reports and how to dump the output.
 */

public class ReportAssistant<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> {

    /**
     * All fields are fixed at construction; reportsBase is resolved once from the stage's
     * directory.
     */
    private final SteadyData<CONFIG, STAGE> steadyData;
    /**
     * Set only by the check-result constructor; null in assistants built from a fixup multimap.
     */
    private final Map<String, List<CheckResult<STAGE>>> checksResults;
    /**
     * Set only by the fixup constructor; null in assistants built from a check-result map.
     */
    private final Multimap<String, FixupResult> fixUpsResult;
    private final STAGE stage;
    private final CONFIG config;
    private final String reportsBase;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Private constructor for internal use only.
     * This should not be used directly by the user.
     *
     * @param steadyData    A generic steadyData object.
     * @param checksResults The checks contained in the result list
     * @param config        The configuration object in use.
     * @param stage         The stage we are currently in.
     * @param logger        The UpgLogger to use
     */
    private ReportAssistant(SteadyData<CONFIG, STAGE> steadyData,
                            Map<String, List<CheckResult<STAGE>>> checksResults,
                            CONFIG config,
                            STAGE stage,
                            UpgLogger logger) {
        this.checksResults = checksResults;
        this.fixUpsResult = null;
        this.steadyData = steadyData;
        this.stage = stage;
        this.logger = logger;
        this.config = config;
        // The report directory comes from the stage itself, so PRECHECKS and POSTFIXUPS assistants
        // write under different paths of the same config.
        this.reportsBase = config.getPath(stage.getDirectory()).toString();
    }

    /**
     * Private constructor for internal use only.
     * This should not be used directly by the user.
     *
     * @param steadyData     A generic steadyData object.
     * @param fixUpsResult   The fixup results to report.
     * @param config         The configuration object in use
     * @param stage          The stage we are currently in
     * @param logger         The UpgLogger to use
     */
    private ReportAssistant(SteadyData<CONFIG, STAGE> steadyData,
                            Multimap<String, FixupResult> fixUpsResult,
                            CONFIG config,
                            STAGE stage,
                            UpgLogger logger) {
        // Mirror of the check-result constructor: fixup results are kept and the check map is left
        // null, with the same stage-derived report base.
        this.checksResults = null;
        this.fixUpsResult = fixUpsResult;
        this.steadyData = steadyData;
        this.stage = stage;
        this.logger = logger;
        this.config = config;
        this.reportsBase = config.getPath(stage.getDirectory()).toString();
    }

    /**
     * Static "ctor" to prepare an assistant for the precheck stage.
     *
     * @param steadyData A generic steadyData object.
     * @param checkList  List of check results.
     * @param config     Configuration.
     * @param <STAGE>    Stage we are making the report for.
     * @param <CONFIG>   A configuration object for the given database.
     * @param logger UpgLogger
     * @return A assistant object to create the reports.
     */
    public static <CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods>
    ReportAssistant<CONFIG, STAGE> newPreChecksAssistant(SteadyData<CONFIG, STAGE> steadyData,
                                                         Map<String, List<CheckResult<STAGE>>> checkList,
                                                         CONFIG config,
                                                         UpgLogger logger) {
        // StageMapper returns the common PRECHECKS stage, which is cast unchecked to the caller's
        // STAGE type; the cast is not verified at this point.
        return new ReportAssistant<>(steadyData,
                checkList,
                config,
                (STAGE) StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS),
                logger
        );

    }

    /**
     * Static "ctor" to prepare an assistant for the postcheck stage.
     *
     * @param steadyData A generic steadyData object.
     * @param checkList  List of check results.
     * @param config     Configuration.
     * @param <STAGE>    Stage we are making the report for.
     * @param <CONFIG>   A configuration object for the given database.
     * @param logger UpgLogger
     * @return A assistant object to create the reports.
     */

    public static <CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods>
    ReportAssistant<CONFIG, STAGE> newPostChecksAssistant(SteadyData<CONFIG, STAGE> steadyData,
                                                          Map<String, List<CheckResult<STAGE>>> checkList,
                                                          CONFIG config,
                                                          UpgLogger logger) {
        // Same as the precheck factory, but bound to the common POSTCHECKS stage, so reports go to
        // that stage's directory.
        return new ReportAssistant<>(steadyData,
                checkList,
                config,
                (STAGE) StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS),
                logger
        );

    }

    /**
     * Static "ctor" to prepare an assistant for the prefixups stage.
     *
     * @param steadyData A generic steadyData object.
     * @param fixupsResult   List of fixup results.
     * @param config     Configuration.
     * @param <STAGE>    Stage we are making the report for.
     * @param <CONFIG>   A configuration object for the given database.
     * @param logger UpgLogger
     * @return A assistant object to create the reports.
     */
    public static <CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods>
    ReportAssistant<CONFIG, STAGE> newPreFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
                                                         Multimap<String, FixupResult> fixupsResult,
                                                         CONFIG config,
                                                         UpgLogger logger) {
        // Builds a fixup-result assistant for PREFIXUPS; createFixUpsReports uses this stage to
        // pick the report name "prefixups".
        return new ReportAssistant<>(steadyData,
                fixupsResult,
                config,
                (STAGE) StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS),
                logger
        );
    }

    /**
     * Static "ctor" to prepare an assistant for the postfixups stage.
     *
     * @param steadyData A generic steadyData object.
     * @param fixupsResult   List of fixup results.
     * @param config     Configuration.
     * @param <STAGE>    Stage we are making the report for.
     * @param <CONFIG>   A configuration object for the given database.
     * @param logger UpgLogger
     * @return A assistant object to create the reports.
     */
    public static <CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods>
    ReportAssistant<CONFIG, STAGE> newPostFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
                                                          Multimap<String, FixupResult> fixupsResult,
                                                          CONFIG config,
                                                          UpgLogger logger) {
        // Fixup-result assistant for POSTFIXUPS; createFixUpsReports names its reports
        // "postfixups" because the stage is not PREFIXUPS.
        return new ReportAssistant<>(steadyData,
                fixupsResult,
                config,
                (STAGE) StageMapper.getCommonStage(StageMapper.CommonStage.POSTFIXUPS),
                logger
        );
    }

    /**
     * Static "ctor" to prepare an assistant for the prefixups stage.
     *
     * @param steadyData A generic steadyData object.
     * @param checkList  List of check results.
     * @param config     Configuration.
     * @param <STAGE>    Stage we are making the report for.
     * @param <CONFIG>   A configuration object for the given database.
     * @param logger UpgLogger
     * @return A assistant object to create the reports.
     */
    public static <CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods>
    ReportAssistant<CONFIG, STAGE> newPreFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
                                                         Map<String, List<CheckResult<STAGE>>> checkList,
                                                         CONFIG config,
                                                         UpgLogger logger) {
        // Overload taking check results for PREFIXUPS; with createFixUpsCheckReports this stage
        // produces reports named "prechecks".
        return new ReportAssistant<>(steadyData,
                checkList,
                config,
                (STAGE) StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS),
                logger
        );
    }

    /**
     * Static "ctor" to prepare an assistant for the postfixups stage.
     *
     * @param steadyData A generic steadyData object.
     * @param checkList  List of check results.
     * @param config     Configuration.
     * @param <STAGE>    Stage we are making the report for.
     * @param <CONFIG>   A configuration object for the given database.
     * @param logger UpgLogger
     * @return A assistant object to create the reports.
     */
    public static <CONFIG extends CommonConfig,
            STAGE extends Enum<STAGE> & StageMethods>
    ReportAssistant<CONFIG, STAGE> newPostFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
                                                          Map<String, List<CheckResult<STAGE>>> checkList,
                                                          CONFIG config,
                                                          UpgLogger logger) {
        // Overload taking check results for POSTFIXUPS; createFixUpsCheckReports names these
        // "postchecks", since only PREFIXUPS maps to "prechecks".
        return new ReportAssistant<>(steadyData,
                checkList,
                config,
                (STAGE) StageMapper.getCommonStage(StageMapper.CommonStage.POSTFIXUPS),
                logger
        );
    }

    /**
     * Method to create the fixups reports in XML and HTML format
     *
     * @throws CommonException in case we cannot create the report
     */
    public void createFixUpsReports() throws CommonException {

        // Build the ReportFactory.
        ReportFactory<?, ?> reportFactory = new ReportFactory<>(fixUpsResult, steadyData, config, stage, logger);

        // Set report base
        reportFactory.setReportBase(reportsBase);

        // The SID from the config tags the start and finish log lines; the finish line is written
        // only when both formats succeed.
        logger.info(lang.entxt("RUNNING_REPORT", config.getSid()));

        // Identity comparison against the mapped common stage: PREFIXUPS gives "prefixups", every
        // other stage, POSTFIXUPS included, gives "postfixups".
        if (stage == StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS)) {
            reportFactory.setReportName("prefixups");
        } else {
            reportFactory.setReportName("postfixups");
        }
        // Both formats share one name and base. XML is written first, so an XML failure raises
        // COM122 before any HTML report exists.
        try {

            // The format is changed between the two generateReport calls on the same factory; only
            // the format differs between the two outputs.
            reportFactory.setFormat(Format.XML);
            reportFactory.generateReport();

            reportFactory.setFormat(Format.HTML);
            reportFactory.generateReport();

        } catch (IOException e) {
            throw new COM122(e);
        }

        logger.info(lang.entxt("FINISHED_REPORT", config.getSid()));
    }

    /**
     * Method to create the HTML and XML reports of the check results.
     *
     * @throws CommonException in case we cannot create the report
     */
    public void createFixUpsCheckReports() throws CommonException {

        // Build the ReportFactory.
        ReportFactory<?, ?> reportFactory = new ReportFactory<>(checksResults, steadyData, config, stage, logger);

        // Set report base
        reportFactory.setReportBase(reportsBase);

        logger.info(lang.entxt("RUNNING_REPORT", config.getSid()));

        // A name is chosen only when the new factory has none. PREFIXUPS maps to "prechecks", and
        // every other stage to "postchecks".
        if (reportFactory.getReportName() == null) {
            if (stage == StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS)) {
                reportFactory.setReportName("prechecks");
            } else {
                reportFactory.setReportName("postchecks");
            }
        }

        try {

            // HTML is generated before XML here, the reverse of the fixup reports; a failure in
            // either surfaces as COM122 and stops the rest.
            reportFactory.setFormat(Format.HTML);
            reportFactory.generateReport();

            reportFactory.setFormat(Format.XML);
            reportFactory.generateReport();

        } catch (IOException e) {
            throw new COM122(e);
        }

        logger.info(lang.entxt("FINISHED_REPORT", config.getSid()));
    }

    /**
     * Create the report for a given check stage, example prechecks, prefixups, during stage and so on. This
     * will create the following three report types depending on configuration options:
     * <p>
     * 1. HTML report that is always generated.
     * 2. XML upgrade report generated, if the global upgrade XML option is enabled in the configuration
     * 3. Database specific log file
     *
     * @throws CommonException Exception if any of the report options failed.
     */
    public void createChecksExecutionReports() throws CommonException {

        // Uses the check-result map, so it serves assistants built from the check-list factories.
        ReportFactory<?, ?> reportFactory = new ReportFactory<>(checksResults, steadyData, config, stage, logger);

        // Set report base
        reportFactory.setReportBase(reportsBase);

        logger.info(lang.entxt("RUNNING_REPORT", config.getSid()));

        // HTML report
        try {
            // The HTML report is always produced first under the factory's own default name; its
            // failure raises COM121 and no XML or log output follows.
            reportFactory.setFormat(Format.HTML);
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new COM121(e);
        }

        // XML upgrade report
        if (config.isGlobalUpgradeXML()) {
            // The XML upgrade report is written only when the config enables it, and is named
            // "upgrade"; a failure raises COM122 before the log is attempted.
            reportFactory.setFormat(Format.XML);
            reportFactory.setReportName("upgrade");
            try {
                reportFactory.generateReport();
            } catch (IOException e) {
                throw new COM122(e);
            }
        }

        // Log output for the actual database.
        reportFactory.setFormat(Format.LOG);
        try {
            // The log report is named after the database in lower case, for example "ORCL" gives
            // "orcl"; setting the name here also replaces "upgrade" left from the XML step.
            reportFactory.setReportName(config.getDbName().toLowerCase());
            reportFactory.generateReport();
        } catch (IOException e) {
            // Only a failure of the log output maps to COM123, so the three exception types tell
            // which of the outputs failed.
            throw new COM123(e);
        }

        // Reached only after every enabled output succeeded; any earlier failure leaves the run
        // without this finish line.
        logger.info(lang.entxt("FINISHED_REPORT", config.getSid()));
    }
}
