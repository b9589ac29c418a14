/*
 * Renders the fixup results as an HTML page. generateReport loads the fixup_layout.html template,
 * fills a tag-to-value map and lets mergeTags put each value in place of its {{tag}} placeholder.
 * The containersInfo value comes from getContainersInfo, which calls createChecksEntryForDb once
 * per container; this class overrides that method to draw one table per container from the
 * fixupsResult multimap, keyed by container name.
 */
package oracle.upgrade.commons.reports;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * This class offers the default approach for generating a html-fixups-report file
 *
 */
public class FixupsHtmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends HtmlReporter<CONFIG, STAGE> {

    /**
     * This private field hides the protected lang field of the same name in HtmlReporter, so code
     * in this class uses this instance.
     */
    private final Language lang = Language.getInstance();
    /**
     * Template folder; the layout path resolves to common/report/fixup_layout.html.
     */
    private final String base = "common/report/";

    /**
     * Constructor
     *
     * @param fixupsResult The multimap containing the fixup results
     * @param steadyData The steady data object
     */
    FixupsHtmlReporter(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(fixupsResult, steadyData, uc, stage, logger);
    }

    /**
     * This method contains all the logic to create a report.
     *
     * @return The generated html report
     */
    @Override
    public String generateReport() {
        logger.info(lang.entxt("START"));
        String layout = new ResourceFinder(base + "fixup_layout.html").getResourceAsText();
        Map<String, String> map = new HashMap<>();
        // Charset and language come from the JVM's system properties, not from the database
        // configuration.
        map.put("charset", System.getProperty("file.encoding"));
        map.put("language", System.getProperty("user.language"));
        map.put("dbName", config.getDbName());
        map.put("date", new Date().toString());
        map.put("databaseInfo", genDatabaseInfo());
        map.put("containersInfo", getContainersInfo());
        // Heading word chosen by database type: a CDB gives "Containers" and any other database
        // gives "Database".
        map.put("entity", ((config.isCdb() ? "Containers" : "Database")));
        map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));
        // mergeTags skips null values, so if a getter such as getDbName returns null, the literal
        // {{dbName}} placeholder stays in the page.
        String result = mergeTags(layout, map);
        logger.info(lang.entxt("END"));
        return result;
    }

    @Override
    protected String createChecksEntryForDb(String conName) {

        // A container with no fixup results adds an empty string, so getContainersInfo leaves it
        // out of the page instead of showing an empty table.
        if (!fixupsResult.keySet().contains(conName)) {
            return ("");
        }
        StringBuilder sb = new StringBuilder("<div style=\"overflow-x:auto;\"><table class=\"fixupsTable\"><thead><tr><th>Check Name</th><th>Status</th><th>Duration</th><th>Info</th></tr></thead><tbody>");
        sb.append("<h2>").append(conName).append("</h2>");
        for (FixupResult fr : fixupsResult.values(conName)) {
            sb.append("<tr><td>").append(fr.getCheckName());
            // A runtime error replaces the status text in the Status column; duration and message
            // are still written.
            if (fr.isRuntimeError()) {
                sb.append("</td><td>").append("Runtime Error");
            } else {
                sb.append("</td><td>").append(fr.getStatus());
            }
            sb.append("</td><td>").append(fr.getDuration());
            sb.append("</td><td>").append(fr.getErrorMessage()).append("</td></tr>");
        }
        sb.append("</tbody></table></div>");
        sb.append(Constants.NEW_LINE);
        return sb.toString();
    }
}
