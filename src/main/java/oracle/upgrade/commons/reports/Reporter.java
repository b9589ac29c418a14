package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;

/**
 * Base of all reporters. A reporter carries either the check results or the fixup results of one
 * database for one stage and turns them into one report format.
 *
 * @param <CONFIG> configuration of the database
 * @param <STAGE>  stage of the job
 */
public abstract class Reporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> {

    private static final String ROOT = "CDB$ROOT";
    private static final String SEED = "PDB$SEED";

    /**
     * Check results per container, null when the reporter was built from fixup results
     */
    protected final Map<String, List<CheckResult<STAGE>>> checksList;

    /**
     * Fixup results per container, null when the reporter was built from check results
     */
    protected final Multimap<String, FixupResult> fixupsResult;

    protected final SteadyData<CONFIG, STAGE> steadyData;
    protected final CONFIG config;
    protected final STAGE stage;
    protected final UpgLogger logger;

    /**
     * The stages the checks of a result belong to
     */
    protected final STAGE precheckStage;
    protected final STAGE postcheckStage;

    /**
     * Format of the report, set by each reporter
     */
    protected Format format;

    /**
     * Constructor for the check results
     *
     * @param checksList The map containing the check results
     * @param steadyData The steady data object
     * @param config     The configuration of the database
     * @param stage      The stage the report is made for
     * @param logger     The logger to use
     */
    protected Reporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData,
                       CONFIG config, STAGE stage, UpgLogger logger) {
        this(checksList, null, steadyData, config, stage, logger);
    }

    /**
     * Constructor for the fixup results
     *
     * @param fixupsResult The multimap containing the fixup results
     * @param steadyData   The steady data object
     * @param config       The configuration of the database
     * @param stage        The stage the report is made for
     * @param logger       The logger to use
     */
    protected Reporter(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData,
                       CONFIG config, STAGE stage, UpgLogger logger) {
        this(null, fixupsResult, steadyData, config, stage, logger);
    }

    private Reporter(Map<String, List<CheckResult<STAGE>>> checksList, Multimap<String, FixupResult> fixupsResult,
                     SteadyData<CONFIG, STAGE> steadyData, CONFIG config, STAGE stage, UpgLogger logger) {
        this.checksList = checksList;
        this.fixupsResult = fixupsResult;
        this.steadyData = steadyData;
        this.config = config;
        this.stage = stage;
        this.logger = logger;
        this.precheckStage = StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS);
        this.postcheckStage = StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS);
    }

    /**
     * This method contains all the logic to create the report.
     *
     * @return The report content
     */
    public abstract String generateReport();

    /**
     * Generates the report and writes it to the given file.
     *
     * @param target Absolute path of the report file
     * @throws IOException If something goes wrong while writing to disk
     */
    public void generateReport(String target) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(target))) {
            bw.write(generateReport());
        }
    }

    /**
     * The names of the containers that have check results: CDB$ROOT first, then PDB$SEED, then the
     * other containers in alphabetical order.
     *
     * @return sorted container names
     */
    protected List<String> getSortedContainerNames() {
        List<String> names = new ArrayList<>();
        if (checksList == null) {
            return names;
        }
        List<String> others = new ArrayList<>();
        for (String conName : checksList.keySet()) {
            if (!conName.equals(ROOT) && !conName.equals(SEED)) {
                others.add(conName);
            }
        }
        Collections.sort(others);
        if (checksList.containsKey(ROOT)) {
            names.add(ROOT);
        }
        if (checksList.containsKey(SEED)) {
            names.add(SEED);
        }
        names.addAll(others);
        return names;
    }

    /**
     * Turns the text of a report entry into the report's format. An entry that carries a table has
     * its table appended: as an HTML table for the HTML format, one line per row otherwise.
     *
     * @param result The report entry
     * @return The text of the entry
     */
    protected String processResult(Result result) {
        if (result == null) {
            return "";
        }
        String text = result.getText() != null ? result.getText() : "";
        if (!result.hasTable() || result.getTable().isEmpty()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        List<List<String>> table = result.getTable();
        if (format == Format.HTML) {
            sb.append("<table class=\"resultTable\"><thead><tr>");
            for (String header : table.get(0)) {
                sb.append("<th>").append(header.trim()).append("</th>");
            }
            sb.append("</tr></thead><tbody>");
            for (List<String> row : table.subList(1, table.size())) {
                sb.append("<tr>");
                for (String cell : row) {
                    sb.append("<td>").append(cell.trim()).append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</tbody></table>");
        } else {
            for (List<String> row : table) {
                sb.append(Constants.NEW_LINE);
                List<String> cells = new ArrayList<>();
                for (String cell : row) {
                    cells.add(cell.trim());
                }
                sb.append("  ").append(String.join(" | ", cells));
            }
        }
        return sb.toString();
    }
}
