package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Runs the dictionary health check of the container when the job asks for it
 * (run_dictionary_health=FULL or CRITICAL): the FULL or CRITICAL procedure of the package
 * DBMS_DICTIONARY_CHECK when the database has it, else the hcheck.sql script of the Oracle home
 * when the home holds it. Fails with the lines of the report that tell of an inconsistency
 * (FAIL or CRITICAL results, HCKE- errors).
 */
@CheckInfo(contact = "check_owner_c", fixable = false, lastModified = "07/18/22")
public class dictionary_health<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    private static final String SCRIPT_NAME = "hcheck.sql";

    /**
     * Report lines telling of an inconsistency
     */
    private static final Pattern PROBLEM_LINE = Pattern.compile(".*(HCKE-\\d+|\\bFAIL(ED)?\\s*$|\\bCRITICAL\\s*$).*",
            Pattern.CASE_INSENSITIVE);

    private static final int MAX_ROWS_TO_SHOW = 25;

    public dictionary_health(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.WARNING;
        rootOrder = RootOrder.ROOTORDER;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        final Optional<HcheckOption> option = config.getHcheckOption();
        if (!option.isPresent()) {
            // was not enabled
            return Action.newJavaResult("SUCCESS");
        }
        final String procedure = option.get() == HcheckOption.CRITICAL ? "CRITICAL" : "FULL";

        final List<String> report;
        final String packages = sql.simpleQuery(conName, String.join(Constants.NEW_LINE,
                "SELECT COUNT(*) FROM sys.dba_objects",
                "WHERE owner = 'SYS' AND object_name = 'DBMS_DICTIONARY_CHECK' AND object_type = 'PACKAGE';"));
        if (packages != null && !packages.trim().equals("0")) {
            report = sql.quickSQL(conName, engine.assemble(
                    "BEGIN",
                    "  SYS.DBMS_DICTIONARY_CHECK." + procedure + ";",
                    "END;",
                    "/"));
        } else {
            final Path script = Paths.get(oh != null ? oh : config.getSourceHome(), "rdbms", "admin", SCRIPT_NAME);
            if (!Files.isRegularFile(script)) {
                // no way to check the dictionary of this release
                logger.info(lang.entxt("LOG_TWO_VALUES", SCRIPT_NAME, "N/A"));
                return Action.newJavaResult("SUCCESS");
            }
            report = sql.quickSQL(conName, "@" + script);
        }

        final List<String> problems = new ArrayList<>();
        for (String line : report) {
            if (PROBLEM_LINE.matcher(line).matches()) {
                // '#' separates the message data
                problems.add(line.trim().replace(DELIMITER_CHAR, " "));
            }
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", procedure, String.join(Constants.NEW_LINE, report)));
        if (problems.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        final List<String> shown = problems.size() > MAX_ROWS_TO_SHOW
                ? problems.subList(0, MAX_ROWS_TO_SHOW) : problems;
        return Action.newJavaResult(String.join(DELIMITER_CHAR,
                String.valueOf(problems.size()),
                procedure,
                engine.serializeTable(shown, null, "Dictionary Check")));
    }
}
