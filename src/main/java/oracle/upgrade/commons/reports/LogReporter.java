/*
 * Builds and writes the checks.log text report. generateReport() walks the containers and, for
 * each, sorts its check results into buffers by stage and severity before joining them in a fixed
 * order. generateReport(String) writes that text to disk. When the file already exists, it first
 * writes the new text to a .tmp file next to it, then compares the two. If they differ, it copies
 * every "[runfix] NO" choice from the old file into the new text before overwriting. Any exception
 * in that merge falls back to writing a fresh report.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * This class offers the default approach for generating a checks.log file
 *
 */
public class LogReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    private final Language lang = Language.getInstance();

    /**
     * Constructor
     *
     * @param checksList The list of all evaluated Checks
     * @param steadyData The steady data object
     */
    LogReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        // Sets the format marker to LOG.
        super(checksList, steadyData, uc, stage, logger);
        format = Format.LOG;
    }

    /**
     * Generates a report based on the results of the recent preupgradecheck.
     *
     * @param target Absolute path to where the checks.log should be written
     * @throws java.io.IOException If something goes wrong while writing to disk
     */
    @Override
    public void generateReport(String target) throws IOException {

        // Check if the report already exists
        File checksLog = new File(target);

        // The existing file is the only place earlier runfix edits can come from, so it is read
        // before it is overwritten.
        if (checksLog.exists()) {
            // The temp name swaps only a trailing ".log"; for example "/out/checks.log" becomes
            // "/out/checks.tmp".
            String tmpFile = target.replaceAll("\\.log$", ".tmp");

            // 1. Generate new report file
            File tmpChecksLog = new File(tmpFile);
            if (!tmpChecksLog.exists()) {
                // A failed createNewFile only logs a warning; the FileWriter in sendToFile still
                // tries to create the file itself.
                if (!tmpChecksLog.createNewFile()) {
                    logger.warn(lang.entxt("CREATE_FILE_ERROR", tmpFile), lang.txt("CREATE_FILE_ERROR", tmpFile));
                }
            }
            sendToFile(tmpFile, generateReport());

            // 2. Compare tmp with final file
            try {
                // Both files are read as lists of lines, because the merge below works one line at
                // a time.
                List<String> checksLogArray = Utilities.readFileToAry(target);
                List<String> tmpChecksLogArray = Utilities.readFileToAry(tmpFile);

                // If the whole texts match, the target file is left untouched and only the temp
                // file is removed.
                if (!(Utilities.readFile(target).equals(Utilities.readFile(tmpFile)))) {

                    // 3. Find all checks whose runfix is set to NO in the existing file
                    List<String> fixupNames = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    String checkName = "";
                    String container = "";
                    // Captures the container name, including any $ sign; for example "[container]
                    // [CDB$ROOT]" gives CDB$ROOT.
                    Pattern containerPattern = Pattern.compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$]+)]\\s*");
                    // Captures a plain check name written after the padding, for example
                    // "[checkname]          SOME_CHECK" gives SOME_CHECK.
                    Pattern checknamePattern = Pattern.compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");
                    Matcher matcher;

                    // container and checkName carry over from line to line, so every later
                    // [runfix] line belongs to the most recent container and check headers above
                    // it.
                    for (String entry : checksLogArray) {
                        matcher = containerPattern.matcher(entry);
                        // The literal startsWith test is case-sensitive, even though both patterns
                        // ignore case.
                        if (entry.startsWith("[container]") && matcher.find()) {
                            container = matcher.group(1);
                        }
                        matcher = checknamePattern.matcher(entry);
                        if (entry.startsWith("[checkname]") && matcher.find()) {
                            checkName = matcher.group(1);
                        }
                        // Records the key "container checkName", for example "PDB1 SOME_CHECK". A
                        // "N/A" runfix value does not end in NO, so it is never recorded.
                        if (entry.startsWith("[runfix]") && entry.toUpperCase().endsWith("NO")) {
                            fixupNames.add(container + " " + checkName);
                        }
                    }

                    // 4. Keep runfix: NO in the new report for those checks
                    for (String entry : tmpChecksLogArray) {
                        // container and checkName keep their last values from the first loop until
                        // the new text's first [container] line resets them.
                        matcher = containerPattern.matcher(entry);
                        if (entry.startsWith("[container]") && matcher.find()) {
                            container = matcher.group(1);
                        }
                        matcher = checknamePattern.matcher(entry);
                        if (entry.startsWith("[checkname]") && matcher.find()) {
                            checkName = matcher.group(1);
                        }
                        // Only a YES is turned into NO. Checks that are new in this run keep the
                        // default YES, and non-fixable entries keep N/A.
                        if (fixupNames.contains(container + " " + checkName) && entry.startsWith("[runfix]") && entry.toUpperCase().endsWith("YES")) {
                            // Keeps the same padding that addCheck uses, so the value stays in its
                            // column.
                            entry = "[runfix]             NO";
                        }
                        // Every line is rejoined with NEW_LINE, whatever line ending the temp file
                        // used.
                        sb.append(entry).append(Constants.NEW_LINE);
                    }

                    // 5. Rewrite target file 
                    sendToFile(target, sb.toString());
                }

                // Delete tmp file
                if (!tmpChecksLog.delete()) {
                    // A temp file that cannot be deleted only logs a warning; the report itself is
                    // already written.
                    logger.warn(lang.entxt("DELETE_FILE_ERROR", tmpFile));
                }

            } catch (Exception ee) {
                // Any failure while reading or merging replaces the target with a fresh report, so
                // earlier runfix NO choices are lost in this path.
                sendToFile(target, generateReport());
            }
        } else {
            // With no earlier file there are no choices to keep, so the report is written
            // directly.
            sendToFile(target, generateReport());
        }
    }

    /**
     * This method contains all the logic to create the report.
     *
     * @return The report in checks.log format
     */
    @Override
    public String generateReport() {
        StringBuilder content = new StringBuilder();
        logger.info(lang.entxt("START"));

        // Header line; the rest of the text is one block per container.
        content.append("[dbname]          [").append(config.getDbName()).append("]").append(Constants.NEW_LINE);
        if (config.isCdb()) {

            // Container blocks appear in the order that getSortedContainerNames returns.
            for (String containerName : getSortedContainerNames()) {
                content.append(writeToCheckLog(containerName));
            }
        } else {
            // A non-CDB database has a single block, keyed by its SID.
            content.append(writeToCheckLog(config.getSid()));
        }
        logger.info(lang.entxt("END"));
        return content.toString();
    }

    /**
     * FileWriter creates the file or truncates an existing one and writes in the platform default
     * encoding. Closing in finally also flushes the buffer and runs even when write throws.
     */
    private void sendToFile(String target, String contents) throws IOException {

        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new FileWriter(target));
            bw.write(contents);
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * This method returns the Stringbuilder containing the checks.log format for a given
     * container
     *
     * @param containerName Name of the container
     * @return String in checks.log format
     */
    private StringBuilder writeToCheckLog(String containerName) {

        // Each container block is a header followed by nine buffers that are filled in one pass
        // over the results and then joined in a fixed order.
        StringBuilder content = new StringBuilder();

        // We need different buffers to insert the issues in the correct order into the final checks.log file directly
        // "errorNoFixup" represents the worst possible case because admin attention is needed
        StringBuilder errorNoFixupBuffer = new StringBuilder();
        StringBuilder errorPreBuffer = new StringBuilder();
        StringBuilder warningPreBuffer = new StringBuilder();
        StringBuilder recommendPreBuffer = new StringBuilder();
        StringBuilder infoPreBuffer = new StringBuilder();
        StringBuilder errorPostBuffer = new StringBuilder();
        StringBuilder warningPostBuffer = new StringBuilder();
        StringBuilder recommendPostBuffer = new StringBuilder();
        StringBuilder infoPostBuffer = new StringBuilder();

        content.append("==========================================").append(Constants.NEW_LINE);
        content.append("[container]          [").append(containerName).append("]").append(Constants.NEW_LINE);
        content.append("==========================================").append(Constants.NEW_LINE);

        // A container with no entry in checksList gets only its header lines.
        List<CheckResult<STAGE>> checkResults = checksList.get(containerName) != null ? checksList.get(containerName) : new ArrayList<>();

        for (CheckResult<STAGE> cr : checkResults) {

            // Any stage other than precheckStage is filed in the post buffers. A severity outside
            // the four tested values is left out of the report.
            if (cr.getStage() == precheckStage) {
                if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.ERROR) {
                    if (cr.isFixable()) {
                        addCheck(cr, errorPreBuffer);
                    } else {
                        // Only pre-stage unfixable errors get the *** marker. Post-stage unfixable
                        // errors share this buffer without it.
                        addCheck(cr, errorNoFixupBuffer, true);
                    }
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.WARNING) {
                    addCheck(cr, warningPreBuffer);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.RECOMMEND) {
                    addCheck(cr, recommendPreBuffer);
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.INFO) {
                    addCheck(cr, infoPreBuffer);
                }
            } else {
                if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.ERROR) {
                    if (cr.isFixable()) {
                        addCheck(cr, errorPostBuffer);
                    } else {
                        addCheck(cr, errorNoFixupBuffer);
                    }
                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.WARNING) {
                    addCheck(cr, warningPostBuffer);

                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.RECOMMEND) {
                    addCheck(cr, recommendPostBuffer);

                } else if (cr.getSeverity() == oracle.upgrade.commons.dbinspector.tools.Severity.INFO) {
                    addCheck(cr, infoPostBuffer);
                }
            }
        }

        // The output order is: unfixable errors with their legend first, then pre-stage ERROR,
        // WARNING, RECOMMEND and INFO, then the post-stage buffers in the same order. Empty
        // buffers add nothing.
        if (errorNoFixupBuffer.length() != 0) {
            content.append("*** marks issues that require attention due to severity=ERROR and fixup_available=NO").append(Constants.NEW_LINE);
            content.append("----------------------------------------------------").append(Constants.NEW_LINE);
            content.append(errorNoFixupBuffer);
        }
        if (errorPreBuffer.length() != 0) {
            content.append(errorPreBuffer);
        }
        if (warningPreBuffer.length() != 0) {
            content.append(warningPreBuffer);
        }
        if (recommendPreBuffer.length() != 0) {
            content.append(recommendPreBuffer);
        }
        if (infoPreBuffer.length() != 0) {
            content.append(infoPreBuffer);
        }
        if (errorPostBuffer.length() != 0) {
            content.append(errorPostBuffer);
        }
        if (warningPostBuffer.length() != 0) {
            content.append(warningPostBuffer);
        }
        if (recommendPostBuffer.length() != 0) {
            content.append(recommendPostBuffer);
        }
        if (infoPostBuffer.length() != 0) {
            content.append(infoPostBuffer);
        }
        return content;
    }

    /**
     * This method handles the formatting of the checks.log file.
     *
     * @param cr CheckResult object
     * @param content Buffer the entry in checks.log format is appended to
     */
    private void addCheck(CheckResult<STAGE> cr, StringBuilder content) {
        // Writes a normal entry with no attention marker.
        addCheck(cr, content, false);
    }

    /**
     * This method handles the formatting of the checks.log file.
     *
     * @param cr CheckResult object
     * @param content Buffer the entry in checks.log format is appended to
     * @param isAttention Whether the check name is marked with ***
     */
    private void addCheck(CheckResult<STAGE> cr, StringBuilder content, boolean isAttention) {
        // Each <br> becomes a space so that every field stays on one line. The runfix merge
        // depends on this, since it reads the file line by line.
        String rule = processResult(cr.getRule()).replaceAll("<br>", " ");
        String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>", " ");
        String action = processResult(cr.getAction()).replaceAll("<br>", " ");

        if (isAttention) {
            // Both prefixes are 21 characters long ("[checkname]" plus 10 characters of padding or
            // marker), so check names start in the same column either way.
            content.append("[checkname]    ***   ").append(cr.getCheckName()).append(Constants.NEW_LINE);
        } else {
            content.append("[checkname]          ").append(cr.getCheckName()).append(Constants.NEW_LINE);
        }
        content.append("[stage]              ").append(cr.getStage()).append(Constants.NEW_LINE);
        if (cr.isFixable()) {
            content.append("[fixup_available]    YES").append(Constants.NEW_LINE);
            // A fixable check always starts with runfix YES; generateReport(String) may later flip
            // it to NO from the earlier file.
            content.append("[runfix]             YES").append(Constants.NEW_LINE);
        } else {
            content.append("[fixup_available]    NO").append(Constants.NEW_LINE);
            // Unfixable checks get N/A, which the merge never matches or changes.
            content.append("[runfix]             N/A").append(Constants.NEW_LINE);
        }
        content.append("[severity]           ").append(cr.getSeverity()).append(Constants.NEW_LINE);
        content.append("[action]             ").append(action).append(Constants.NEW_LINE);
        content.append("[broken rule]        ").append(brokenRule).append(Constants.NEW_LINE);
        content.append("[rule]               ").append(rule).append(Constants.NEW_LINE);
        // A separator line and a blank line end each entry.
        content.append("----------------------------------------------------").append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }

}
