/*
 * Turns check results into three report files for one database: a text listing with bracketed
 * field names, an XML document and a JSON document. generateReport(target) takes a base name from
 * the target path and writes the text, then the XML, then the JSON. The text listing reads the
 * per-container map held by this class, while the XML and JSON read the inherited checksList. For
 * a CDB each container gets its own section, in the order getSortedContainerNames returns. For a
 * non-CDB the SID serves as the only container key.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

public class CfgReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
        extends Reporter<CONFIG, STAGE> {

    /**
     * Check results for the text listing, keyed by container name; a container with no entry still
     * gets a section header but lists no checks.
     */
    private final Map<String, List<CheckResult<STAGE>>> cfgChecksList;

    private final Language lang = Language.getInstance();

    /**
     * checksList goes to the superclass and feeds the XML and JSON output, while cfgChecksList is
     * kept here for the text output, so the two formats can list different checks.
     */
    CfgReporter(Map<String, List<CheckResult<STAGE>>> cfgChecksList, Map<String, List<CheckResult<STAGE>>> checksList,
                CONFIG uc, STAGE stage, SteadyData<CONFIG, STAGE> steadyData, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        this.cfgChecksList = cfgChecksList;
        format = Format.CFG;
    }

    @Override
    public void generateReport(String target) throws IOException {
        // target must contain ".cfg", otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException; the cut is at the first occurrence, so
        // "/tmp/upgrade.cfg" gives "/tmp/upgrade", then "/tmp/upgrade.xml" and
        // "/tmp/upgrade.json".
        String fileName = target.substring(0, target.indexOf(".cfg"));
        BufferedWriter bw = null;
        BufferedWriter bwXML = null;
        BufferedWriter bwJson = null;
        // Files are written one after another, so a failure while writing one means the later
        // files are never created; the finally block closes only the writers that were actually
        // opened.
        try {
            bw = new BufferedWriter(new FileWriter(target));
            bw.write(generateReport());

            bwXML = new BufferedWriter(new FileWriter(fileName + ".xml"));
            bwXML.write(generateXMLCFGReport());

            bwJson = new BufferedWriter(new FileWriter(fileName + ".json"));
            bwJson.write(generateJSONCFGReport());
        } finally {
            if (bw != null) {
                bw.close();
            }
            if (bwXML != null) {
                bwXML.close();
            }
            if (bwJson != null) {
                bwJson.close();
            }
        }
    }

    @Override
    public String generateReport() {
        StringBuilder content = new StringBuilder();
        logger.info(lang.entxt("START"));
        String SID;
        // After the upgrade with the plugin-before-upgrade option, the header names the target CDB
        // rather than the source SID; orElseThrow raises IllegalStateException when no target CDB
        // is configured.
        if (config.getCommonWorkOption().pluginBeforeUpgrade() && stage.isPost()) {
            SID = (String) config.getOptionalTargetCdb().orElseThrow(IllegalStateException::new);
        } else {
            SID = config.getSid();
        }
        content.append("[SID]          [").append(SID).append("]").append(Constants.NEW_LINE);
        if (config.isCdb()) {
            for (String containerName : getSortedContainerNames()) {
                content.append(writeCheckToCfg(containerName));
            }
        } else {
            // A non-CDB has a single section, and its container key is the SID itself.
            content.append(writeCheckToCfg(config.getSid()));
        }
        logger.info(lang.entxt("END"));
        return content.toString();
    }

    private StringBuilder writeCheckToCfg(String containerName) {
        StringBuilder content = new StringBuilder();
        content.append("==========================================").append(Constants.NEW_LINE);
        content.append("[container]          [").append(containerName).append("]").append(Constants.NEW_LINE);
        content.append("==========================================").append(Constants.NEW_LINE);

        // An absent container yields an empty list, so the section is just the three header lines.
        List<CheckResult<STAGE>> checkResults = cfgChecksList.get(containerName) != null ?
                cfgChecksList.get(containerName) : new ArrayList<CheckResult<STAGE>>();

        for (CheckResult<STAGE> cr : checkResults) {
            //write name to cfg
            content.append("[checkname]          ").append(cr.getCheckName()).append(Constants.NEW_LINE);
            //write a stage
            content.append("[stage]              ").append(cr.getStage()).append(Constants.NEW_LINE);
            //write fixup availability
            if (cr.isFixable()) {
                content.append("[fixup_available]    YES").append(Constants.NEW_LINE);
                content.append("[runfix]             YES").append(Constants.NEW_LINE);
            } else {
                content.append("[fixup_available]    NO").append(Constants.NEW_LINE);
                content.append("[runfix]             N/A").append(Constants.NEW_LINE);
            }
            content.append("[severity]           ").append(cr.getSeverity()).append(Constants.NEW_LINE);
            // Each check block ends with a dashed separator and a blank line.
            content.append("----------------------------------------------------").append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }
        return content;
    }

    /**
     * Applies the same SID choice as the text header and is used by the XML and JSON reports, so
     * all three name the same database.
     */
    private String getReportSid() {
        if (config.getCommonWorkOption().pluginBeforeUpgrade() && stage.isPost()) {
            return (String) config.getOptionalTargetCdb().orElseThrow(IllegalStateException::new);
        }
        return config.getSid();
    }

    /**
     * Produces a SID root element wrapping one container element per container, in the same
     * container order as the text report.
     */
    private String generateXMLCFGReport() {
        StringBuilder content = new StringBuilder();
        logger.info(lang.entxt("START"));
        content.append("<SID name=\"").append(getReportSid()).append("\">").append(Constants.NEW_LINE);
        if (config.isCdb()) {
            for (String containerName : getSortedContainerNames()) {
                content.append(writeCheckToXMLCfg(containerName));
            }
        } else {
            content.append(writeCheckToXMLCfg(config.getSid()));
        }
        content.append("</SID>").append(Constants.NEW_LINE);
        logger.info(lang.entxt("END"));
        return content.toString();
    }

    private StringBuilder writeCheckToXMLCfg(String containerName) {
        StringBuilder content = new StringBuilder();
        String indent2 = "  ";
        String indent4 = "    ";
        String indent6 = "      ";
        String indent8 = "        ";
        content.append(indent2).append("<container name=\"").append(containerName).append("\">")
               .append(Constants.NEW_LINE);
        content.append(indent4).append("<checks>").append(Constants.NEW_LINE);

        // Reads checksList, not cfgChecksList, so the XML can differ from the text listing for the
        // same container.
        List<CheckResult<STAGE>> checkResults = checksList.get(containerName) != null ?
                checksList.get(containerName) : new ArrayList<CheckResult<STAGE>>();
        for (CheckResult<STAGE> cr : checkResults) {
            // processResult comes from the superclass; each "<br>" is then replaced by a space so
            // every value fits on one line inside its element.
            String rule = processResult(cr.getRule()).replaceAll("<br>", " ");
            String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>", " ");
            String action = processResult(cr.getAction()).replaceAll("<br>", " ");

            content.append(indent6).append("<check name=\"").append(cr.getCheckName()).append("\">")
                   .append(Constants.NEW_LINE);
            content.append(indent8).append("<stage>").append(cr.getStage()).append("</stage>")
                   .append(Constants.NEW_LINE);

            if (cr.isFixable()) {
                content.append(indent8).append("<fixup_available>").append("YES").append("</fixup_available>").append(Constants.NEW_LINE);
                content.append(indent8).append("<runfix>").append("YES").append("</runfix>").append(Constants.NEW_LINE);
            } else {
                content.append(indent8).append("<fixup_available>").append("NO").append("</fixup_available>").append(Constants.NEW_LINE);
                content.append(indent8).append("<runfix>").append("N/A").append("</runfix>").append(Constants.NEW_LINE);
            }

            content.append(indent8).append("<severity>").append(cr.getSeverity()).append("</severity>")
                   .append(Constants.NEW_LINE);
            content.append(indent8).append("<action>").append(action).append("</action>")
                   .append(Constants.NEW_LINE);
            content.append(indent8).append("<broken_rule>").append(brokenRule).append("</broken_rule>")
                   .append(Constants.NEW_LINE);
            content.append(indent8).append("<rule>").append(rule).append("</rule>")
                   .append(Constants.NEW_LINE);
            content.append(indent6).append("</check>").append(Constants.NEW_LINE);
        }
        content.append(indent4).append("</checks>").append(Constants.NEW_LINE);
        content.append(indent2).append("</container>").append(Constants.NEW_LINE);
        return content;
    }

    /**
     * Builds an object holding the SID and a containers array with one entry per container, then
     * pretty-prints it.
     */
    private String generateJSONCFGReport() throws IOException {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        builder.add("SID", getReportSid());

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        if (this.config.isCdb()) {
            for (String containerName : getSortedContainerNames()) {
                arrayBuilder.add(getContainerJson(containerName));
            }
        } else {
            arrayBuilder.add(getContainerJson(this.config.getSid()));
        }

        builder.add("containers", arrayBuilder.build());

        JsonObject json = builder.build();

        String ret = "";

        // This local map hides the config field from here on; the field is only needed above,
        // where this.config is read.
        HashMap<String, Boolean> config = new HashMap<>();
        config.put(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(config);

        // try-with-resources closes the JSON writer and the StringWriter, but the text is captured
        // before either is closed, and a trailing line break is appended.
        try (
                StringWriter sw = new StringWriter();
                JsonWriter writer = writerFactory.createWriter(sw);
        ) {
            writer.writeObject(json);
            ret = sw.toString() + Constants.NEW_LINE;
        }
        return ret;
    }

    /**
     * Gives {"containername": name, "checks": [...]}; a container missing from checksList gets an
     * empty checks array.
     */
    private JsonObject getContainerJson(String containerName) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("containername", containerName);

        List<CheckResult<STAGE>> checkResults = checksList.get(containerName) != null ?
                checksList.get(containerName) : new ArrayList<CheckResult<STAGE>>();

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (CheckResult<STAGE> cr : checkResults) {
            arrayBuilder.add(getCheckJson(cr));
        }

        builder.add("checks", arrayBuilder.build());

        return builder.build();
    }

    /**
     * Unlike the XML, the JSON check object has no stage field.
     */
    private JsonObject getCheckJson(CheckResult<STAGE> cr) {
        String rule = processResult(cr.getRule()).replaceAll("<br>", " ");
        String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>", " ");
        String action = processResult(cr.getAction()).replaceAll("<br>", " ");

        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("checkname", cr.getCheckName());

        if (cr.isFixable()) {
            builder.add("fixup_available", "YES");
            builder.add("runfix", "YES");
        } else {
            builder.add("fixup_available", "NO");
            builder.add("runfix", "N/A");
        }

        // JSON uses the enum constant's name(), while the text and XML reports append the severity
        // object directly.
        builder.add("severity", cr.getSeverity().name());
        builder.add("action", action);
        builder.add("broken_rule", brokenRule);
        builder.add("rule", rule);

        return builder.build();
    }
}
