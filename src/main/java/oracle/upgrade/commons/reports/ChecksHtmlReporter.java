/*
 * Builds the HTML check report by filling placeholders in three templates loaded as resources: a
 * page layout, a container block and a check block. createChecksEntryForDb renders one container's
 * checks grouped by stage and severity. It also records the count for each group in the shared
 * entryCount map. genContainersMap and getSubList later read those counts to build navigation
 * links to each group's first entry. A container whose counts were never recorded therefore gets a
 * top-level link but no sub-list. genComponentsInfo adds a table of the Oracle-maintained
 * components taken from the steady data.
 */
package oracle.upgrade.commons.reports;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Component;

/**
 * Generate html report based on raw data.
 */
public class ChecksHtmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends HtmlReporter<CONFIG, STAGE> {

    ChecksHtmlReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData,
                       CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
    }

    @Override
    public String generateReport() {
        // Each map key names a placeholder that mergeTags replaces in the layout template.
        logger.info(lang.entxt("START"));
        String layout = new ResourceFinder("common/report/layout.html").getResourceAsText();

        Map<String, String> map = new HashMap<String, String>();
        // Charset and language come from JVM system properties, and the date is the current time
        // in Date.toString form.
        map.put("charset", System.getProperty("file.encoding"));
        map.put("language", System.getProperty("user.language"));
        map.put("dbName", config.getDbName());
        map.put("date", new Date().toString());
        map.put("databaseInfo", genDatabaseInfo());
        map.put("componentsInfo", genComponentsInfo());
        // containersInfo is computed before containerMap because the puts run in order, so any
        // counts stored while rendering containers are already there when the navigation map is
        // built.
        map.put("containersInfo", getContainersInfo());
        map.put("containerMap", genContainersMap());
        map.put("entity", config.isCdb() ? "Containers" : "Database");
        map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));

        String result = mergeTags(layout, map);
        logger.info(lang.entxt("END"));
        return result;
    }

    /**
     * Lists only components that are marked processed and are ORACLE_MAINTAINED. The action is "to
     * be removed" for removed components, otherwise "to be upgraded" when cmpVersions gives a
     * negative result against the target version, otherwise empty.
     */
    private String genComponentsInfo() {
        String targetVersion = config.getTargetVersion();
        String toBeUpgrade = "to be upgraded";
        String toBeRemoved = "to be removed";

        Map<String, Map<String, Component>> components = steadyData.getCompInfo().m_compHashMap;
        StringBuilder sb = new StringBuilder("<div style=\"overflow-x:auto;\"><table class=\"componentsTable\">")
                .append("<thead><tr><th>Oracle Component</th><th>Version</th>")
                .append("<th>Upgrade Action</th><th>Current Status</th>")
                .append("</tr></thead><tbody>");
        String conName = Utilities.configToConName(this.config, stage);
        // The component map must hold an entry for this container name; otherwise get returns null
        // and the loop throws NullPointerException.
        for (Component component : components.get(conName).values()) {
            if (!component.isProcessed() || component.getCompType() != oracle.upgrade.commons.pojos.Component.CompType.ORACLE_MAINTAINED) {
                continue;
            }
            sb.append("<tr><td>").append(component.getCname());
            sb.append("</td><td>").append(component.getVersion());
            sb.append("</td><td>")
              .append(component.isRemoved() ? toBeRemoved : (Utilities.cmpVersions(component.getVersion(), targetVersion) < 0) ? toBeUpgrade : "");
            sb.append("</td><td>").append(component.getStatus()).append("</td></tr>");
        }
        sb.append("</tbody></table></div>");
        sb.append(Constants.NEW_LINE);
        return sb.toString();
    }

    /**
     * Emits one list item per container, linking to an anchor with the container's name. In a CDB,
     * CDB$ROOT comes first only when it is included, followed by the PDBs in getPdbNamesList
     * order.
     */
    private String genContainersMap() {
        StringBuilder sb = new StringBuilder();
        String item = "<li><a href=\"#conName\">conName</a>";

        if (config.isCdb()) {
            if (config.isIncludeCDBRoot()) {
                // replace swaps both occurrences of the token, so "PDB1" gives <li><a
                // href="#PDB1">PDB1</a>; the item is closed only after the optional sub-list is
                // nested inside it.
                sb.append(item.replace("conName", "CDB$ROOT")).append(Constants.NEW_LINE);
                sb.append(getSubList("CDB$ROOT"));
                sb.append("</li>").append(Constants.NEW_LINE);
            }
            for (String conName : config.getPdbNamesList(this.stage)) {
                sb.append(item.replace("conName", conName)).append(Constants.NEW_LINE);
                sb.append(getSubList(conName));
                sb.append("</li>").append(Constants.NEW_LINE);
            }
        } else {
            sb.append(item.replace("conName", config.getSid())).append(Constants.NEW_LINE);
            sb.append(getSubList(config.getSid()));
            sb.append("</li>").append(Constants.NEW_LINE);
        }
        return sb.toString();
    }


    /**
     * Builds links for up to eight groups, pre then post stage, each in the order error, warning,
     * recommend, info. A group is linked only when its count is present and nonzero, and each link
     * targets the group's first check, id suffix _0. For example, PDB1_pre_warning = 2 gives
     * <li><a href="#PDB1_pre_warning_0">PreChecks Warning(2)</a></li>.
     */
    private String getSubList(String conName) {
        StringBuilder subList = new StringBuilder();
        boolean hasSubList = false;

        subList.append("<ul>").append(Constants.NEW_LINE);
        // The null test covers containers whose counts were never stored by
        // createChecksEntryForDb.
        if (entryCount.get(conName + "_pre_error") != null && entryCount.get(conName + "_pre_error") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_error_0\">" + "PreChecks Error(" + entryCount
                    .get(conName + "_pre_error") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_pre_warning") != null && entryCount.get(conName + "_pre_warning") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_warning_0\">" + "PreChecks Warning(" + entryCount
                    .get(conName + "_pre_warning") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_pre_recommend") != null && entryCount.get(conName + "_pre_recommend") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_recommend_0\">" + "PreChecks Recommend(" + entryCount
                    .get(conName + "_pre_recommend") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_pre_info") != null && entryCount.get(conName + "_pre_info") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_info_0\">" + "PreChecks Info(" + entryCount
                    .get(conName + "_pre_info") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_post_error") != null && entryCount.get(conName + "_post_error") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_error_0\">" + "PostChecks Error(" + entryCount
                    .get(conName + "_post_error") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_post_warning") != null && entryCount.get(conName + "_post_warning") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_warning_0\">" + "PostChecks Warning(" + entryCount
                    .get(conName + "_post_warning") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_post_recommend") != null && entryCount.get(conName + "_post_recommend") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_recommend_0\">" + "PostChecks Recommend(" + entryCount
                    .get(conName + "_post_recommend") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        if (entryCount.get(conName + "_post_info") != null && entryCount.get(conName + "_post_info") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_info_0\">" + "PostChecks Info(" + entryCount
                    .get(conName + "_post_info") + ")" + "</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }

        subList.append("</ul>").append(Constants.NEW_LINE);

        // When no group had entries, the empty <ul></ul> is discarded and nothing is nested under
        // the container link.
        if (!hasSubList) {
            return "";
        }

        return subList.toString();
    }


    @Override
    protected String createChecksEntryForDb(String conName) {
        // A container not among the keys renders nothing, while a key mapped to null renders the
        // container block with "None".
        if (!checksList.keySet().contains(conName)) {
            return "";
        }

        // Both templates are loaded again on every call.
        String container = new ResourceFinder("common/report/container.html").getResourceAsText();
        String check = new ResourceFinder("common/report/check.html").getResourceAsText();

        StringBuilder fResult = new StringBuilder();

        HashMap<String, String> map = new HashMap<String, String>();
        StringBuilder checksBuffer = new StringBuilder();

        if (checksList.get(conName) == null) {
            map.clear();
            map.put("checks", "None");
            map.put("containerName", conName);
            map.put("checkEntries", "None");
            fResult.append(mergeTags(container, map));
            return fResult.toString();
        }

        StringBuilder errorPreBuffer = new StringBuilder();
        StringBuilder warningPreBuffer = new StringBuilder();
        StringBuilder recommendPreBuffer = new StringBuilder();
        StringBuilder infoPreBuffer = new StringBuilder();

        StringBuilder errorPostBuffer = new StringBuilder();
        StringBuilder warningPostBuffer = new StringBuilder();
        StringBuilder recommendPostBuffer = new StringBuilder();
        StringBuilder infoPostBuffer = new StringBuilder();

        int errorPreCount = 0;
        int warningPreCount = 0;
        int recommendPreCount = 0;
        int infoPreCount = 0;

        int errorPostCount = 0;
        int warningPostCount = 0;
        int recommendPostCount = 0;
        int infoPostCount = 0;


        // The map is cleared for each check so no value from the previous check leaks into this
        // one.
        for (CheckResult<STAGE> cr : checksList.get(conName)) {
            map.clear();
            map.put("checkName", cr.getCheckName());
            map.put("fixAvailable", cr.isFixable() ? "YES" : "NO");
            map.put("action", processResult(cr.getAction()));
            map.put("brokenRule", processResult(cr.getBrokenRule()));
            map.put("rule", processResult(cr.getRule()));
            map.put("severity", cr.getSeverity().toString());
            map.put("stage", cr.getStage().toString());
            // "warning" is the default colour, so WARNING and any severity not tested here both
            // use it.
            String color = "warning";
            if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.ERROR) {
                color = "error";
            } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.INFO) {
                color = "info";
            } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.RECOMMEND) {
                color = "recommend";
            }
            map.put("severityColor", color);
            // A check whose stage is neither precheckStage nor postcheckStage, or whose severity
            // is none of the four tested, is filled into the map but appended to no buffer, so it
            // does not appear in the output.
            if (cr.getStage() == precheckStage) {
                if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.ERROR) {
                    // The id is taken before the counter is increased, so ids start at 0 in input
                    // order; the second pre-stage error in PDB1 gets PDB1_pre_error_1. That _0
                    // start is what getSubList links to.
                    map.put("checkID", conName + "_pre_error_" + errorPreCount);
                    ++errorPreCount;
                    errorPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.WARNING) {
                    map.put("checkID", conName + "_pre_warning_" + warningPreCount);
                    ++warningPreCount;
                    warningPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.RECOMMEND) {
                    map.put("checkID", conName + "_pre_recommend_" + recommendPreCount);
                    ++recommendPreCount;
                    recommendPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.INFO) {
                    map.put("checkID", conName + "_pre_info_" + infoPreCount);
                    ++infoPreCount;
                    infoPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                }
            } else if (cr.getStage() == postcheckStage) {
                if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.ERROR) {
                    map.put("checkID", conName + "_post_error_" + errorPostCount);
                    ++errorPostCount;
                    errorPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.WARNING) {
                    map.put("checkID", conName + "_post_warning_" + warningPostCount);
                    ++warningPostCount;
                    warningPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.RECOMMEND) {
                    map.put("checkID", conName + "_post_recommend_" + recommendPostCount);
                    ++recommendPostCount;
                    recommendPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.INFO) {
                    map.put("checkID", conName + "_post_info_" + infoPostCount);
                    ++infoPostCount;
                    infoPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                }
            }
        }

        // All eight counts are stored, zeros included, replacing any earlier values for this
        // container; getSubList skips the zero ones.
        entryCount.put(conName + "_pre_error", errorPreCount);
        entryCount.put(conName + "_pre_warning", warningPreCount);
        entryCount.put(conName + "_pre_recommend", recommendPreCount);
        entryCount.put(conName + "_pre_info", infoPreCount);

        entryCount.put(conName + "_post_error", errorPostCount);
        entryCount.put(conName + "_post_warning", warningPostCount);
        entryCount.put(conName + "_post_recommend", recommendPostCount);
        entryCount.put(conName + "_post_info", infoPostCount);

        // Buffers are joined by stage, then severity, so output order is grouped no matter what
        // order the checks came in.
        checksBuffer.append(errorPreBuffer);
        checksBuffer.append(warningPreBuffer);
        checksBuffer.append(recommendPreBuffer);
        checksBuffer.append(infoPreBuffer);

        checksBuffer.append(errorPostBuffer);
        checksBuffer.append(warningPostBuffer);
        checksBuffer.append(recommendPostBuffer);
        checksBuffer.append(infoPostBuffer).append(Constants.NEW_LINE);


        // The same rendered text fills both the checks and checkEntries placeholders of the
        // container template.
        map.clear();
        map.put("checks", checksBuffer.toString());
        map.put("containerName", conName);
        map.put("checkEntries", checksBuffer.toString());
        fResult.append(mergeTags(container, map));
        return fResult.toString();
    }
}
