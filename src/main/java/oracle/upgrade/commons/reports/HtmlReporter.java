package oracle.upgrade.commons.reports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * This abstract class offers the basic needs for reporting in HTML format
 *
 *
 */
public abstract class HtmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    protected final Language lang = Language.getInstance();
    protected final String base = "common/report/";

    /**
     * Map containing the number of rules per group
     */
    protected final Map<String, Integer> entryCount = new HashMap<>();

    /**
     * Internal constructor
     *
     * @param checksList The map containing the check results
     * @param steadyData The steady data object
     */
    protected HtmlReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        format = Format.HTML;
    }

    /**
     * Internal constructor
     *
     * @param fixupsResult The map containing the fixup results
     * @param steadyData The steady data object
     */
    protected HtmlReporter(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(fixupsResult, steadyData, uc, stage, logger);
        format = Format.HTML;
    }

    /**
     * This method fetches the database info
     *
     * @return String representing the database info part of a report
     */
    protected String genDatabaseInfo() {
        StringBuilder sb = new StringBuilder("<div style=\"overflow-x:auto;\"><table class=\"componentsTable\"><tbody><tr><td>DB Compatible</td><td>");
        sb.append(config.getSourceCompatible());
        sb.append("</td></tr><tr><td>DB Version</td><td>");
        sb.append(config.getSourceVersion());
        sb.append("</td></tr><tr><td>Operating System</td><td>");
        sb.append(System.getProperty("os.name"));
        sb.append("</td></tr>");

        sb.append("<tr><td>Blocksize</td><td>");
        sb.append(steadyData.getConstants().get("DB_BLOCK_SIZE"));
        sb.append("</td></tr><tr><td>Timezone</td><td>");
        sb.append(steadyData.getConstants().get("TIMEZONE_VERSION"));
        sb.append("</td></tr><tr><td>LogMode</td><td>");
        sb.append(steadyData.getConstants().get("DB_LOG_MODE"));
        sb.append("</td></tr><tr><td>Readonly</td><td>");
        sb.append(steadyData.getConstants().get("DB_READONLY"));
        sb.append("</td></tr><tr><td>Edition</td><td>");
        sb.append(config.getDbEdition().getPrefix());
        sb.append("</td></tr>");
        sb.append("</tbody></table></div>");
        sb.append(Constants.NEW_LINE);
        return sb.toString();
    }

    /**
     * This method get summaries for each container and appends them together
     *
     * @return String containing container information in html code with table markup
     */
    protected String getContainersInfo() {
        if (!config.isCdb()) {
            return createChecksEntryForDb(config.getSid());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(createChecksEntryForDb("CDB$ROOT"));

        if (config.isIncludePDBSeed()) {
            sb.append(createChecksEntryForDb("PDB$SEED"));
        }

        for (String conName : config.getPdbNamesList(stage)) {
            if (!conName.equals("CDB$ROOT") && !conName.equals("PDB$SEED")) {
                sb.append(createChecksEntryForDb(conName));
            }
        }
        return sb.toString();
    }

    /**
     * This method generates the summary for the given entity
     *
     * @param conName Name of the container
     * @return String containing summaries divided in html code with table markup
     */
    protected abstract String createChecksEntryForDb(String conName);

    /**
     * Replaces tags in the template with their values, providing the tag value is not null.
     *
     * @param source Template text
     * @param map Tag to value association
     * @return String with replaced tags
     */
    protected String mergeTags(String source, Map<String, String> map) {
        String tagValue = "";
        for (String tag : map.keySet()) {
            tagValue = map.get(tag);
            if (tagValue != null) {
                source = source.replace("{{" + tag + "}}", tagValue);
            }
        }
        return source;
    }
}
