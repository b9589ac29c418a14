/*
 * Reads upg_summary.log from the DBUPGRADE directory once, at construction, and splits it into
 * sections, one per database or PDB. Each section runs from a column header line to a "Total
 * Upgrade Time" line. Its lines are joined with a marker string, and PDBSummary parses them into a
 * name, a total time and ComponentSummary entries. getMissedPDbs compares the parsed names with
 * the configured PDB list. When the file does not exist, no sections are parsed.
 */
package oracle.upgrade.autoupgrade.dbupgrade.loganalysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * An upg_summary.log file analyzer.
 * Steps to parse a upg_summary.log
 *	 1 Find out which lines needs to process. A section begins with a header line
 *     and ends with a "Total Upgrade Time" line.
 *     a. Section begin:
 *        Name       Status     Version     HH:MM:SS
 *        Name       Status     Number      HH:MM:SS
 *     b. Section end:
 *        Total Upgrade Time: [00:03:37]
 *  2. parse upgrade tasks to name, status, version, duration.
 *		a. Post Upgrade                       SUCCESS    19.0.0.0.0   00:00:18
 *		   Datapatch                                                  00:01:47
 *
 */
public class Upg_summary {
    /**
     * Joins a section's lines into one string, and PDBSummary splits on it again. It has no regex
     * metacharacters, so split treats it literally, and it must not occur in the log text.
     */
    private final String separator = "###888auto888###";
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ArrayList<PDBSummary> pdbs = new ArrayList<>();

    public Upg_summary(UpgradeConfig upgCfg, UpgLogger logger) throws IOException {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.init();
    }

    /**
     * Blank lines are skipped everywhere. Outside a section, a header line with Version or Number
     * as its third column only opens a section and is not stored. Inside a section, every line is
     * stored until the closing total line ends it, so a header found there is kept as a normal
     * line. An unclosed section at end of file is dropped.
     */
    void init() throws IOException {
        String summary_log = getUpgSummaryLoc();
        File file = new File(summary_log);
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String patternStr, patternStr1, patternStr2;
                Pattern pattern, pattern1, pattern2;

                boolean isStart = false;// section starts.
                StringBuilder sb = new StringBuilder();
                //Find which line to process
                //a line has following pattern, set isStart=true.
                //Name                           Status     Version       HH:MM:SS
                patternStr = "Name\\s*Status\\s*Version\\s*HH:MM:SS\\s*";
                pattern = Pattern.compile(patternStr);
                //Name                           Status     Number       HH:MM:SS
                patternStr1 = "Name\\s*Status\\s*Number\\s*HH:MM:SS\\s*";
                pattern1 = Pattern.compile(patternStr1);
                //it should be the end of a section, reset isStart.
                //possible patterns:
                //Total Upgrade Time: [00:00:56]     20230406062626
                //Total Upgrade Time object upg [00:01:45] object upg   2023102512580
                //Total Upgrade Time: [00:01:32] pdb1  23102410471    [2023102410471
                //Total Upgrade Time: [00:00:19] => PDB2  20240122012701  20240122012701
                patternStr2 = "Total\\s*Upgrade\\s*Time.*\\[.*\\]\\s*";
                // The closing line needs Total, Upgrade and Time followed by a bracketed part;
                // text after the bracket is allowed because find matches anywhere in the line.
                pattern2 = Pattern.compile(patternStr2);

                String contentLine = br.readLine();
                while (contentLine != null) {
                    Matcher matcher = pattern.matcher(contentLine);
                    boolean isFind = matcher.find();
                    Matcher matcher1 = pattern1.matcher(contentLine);
                    boolean isFind1 = matcher1.find();
                    if (contentLine.trim().length() > 0) {
                        if (isStart) {
                            sb.append(contentLine + separator);
                            Matcher matcher2 = pattern2.matcher(contentLine);
                            boolean isFind2 = matcher2.find();
                            if (isFind2) {
                                isStart = false;
                                sb.append(contentLine);
                                pdbs.add(new PDBSummary((sb.toString())));
                                sb.setLength(0);
                            }
                        } else {// not Start yet
                            if (isFind || isFind1) {
                                isStart = true;
                            }
                        }
                    }
                    contentLine = br.readLine();
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }

    String getUpgSummaryLoc() {
        return upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + "upg_summary.log";
    }

    /**
     * For a CDB, returns the configured DBUPGRADE PDB names minus every name parsed from a
     * section, compared with String.equals and so case-sensitive; for a non-CDB, always an empty
     * list. Configured PDB1, PDB2 and PDB3, with sections for PDB1 and PDB3, yield [PDB2].
     */
    public List<String> getMissedPDbs() {
        List<String> pdbs = new ArrayList<>();
        for (PDBSummary pdbSUmmary : this.pdbs) {
            pdbs.add(pdbSUmmary.pdbName);
        }
        if (upgCfg.isCdb()) {
            List<String> pdbList = upgCfg.getPdbNamesList(Stage.DBUPGRADE);
            pdbList.removeAll(pdbs);
            return pdbList;
        } else {
            return new ArrayList<>();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (PDBSummary pdb : this.pdbs) {
            sb.append(pdb.toString() + "\n");
        }
        return sb.toString();
    }

    /**
     * One section of upg_summary.log: the PDB name and total time taken from the
     * closing "Total Upgrade Time" line, plus the component lines before it.
     * The PDB name follows "=>" if present, otherwise the "[" of the time.
     */
    class PDBSummary {
        String pdbName;
        //duration as HH:MM:SS
        String totalTime;
        final ArrayList<ComponentSummary> components = new ArrayList<>();
        boolean isComponent = false;

        /**
         * Only lines holding an H:M:S time are used, so others, including the header, are skipped.
         * The total line sets the name and time, and each other timed line becomes a
         * ComponentSummary; lines that fail to parse are logged and dropped.
         */
        PDBSummary(String pdbString) {
            //process patterns
            String[] lines = pdbString.split(separator);

            String patternStr = "[0-9]+:[0-9]+:[0-9]+";
            Pattern pattern = Pattern.compile(patternStr);

            for (int i = 0; i < lines.length; i++) {
                if (lines[i].trim().length() == 0) {
                    continue;
                }
                Matcher matcher = pattern.matcher(lines[i]);
                if (matcher.find()) {
                    if (lines[i].trim().startsWith("Total Upgrade Time")) {
                        // The name is the first word after =>, or else the text after [ up to the
                        // first space or, if there is none, up to ]. For Total Upgrade Time:
                        // [00:00:19] => PDB2  20240122012701, the text after => is cut at the
                        // space to PDB2.
                        if(lines[i].contains("=>")) {
                            pdbName = lines[i].substring(lines[i].indexOf("=>") + 2).trim();
                        }else {
                            pdbName = lines[i].substring(lines[i].indexOf("[") + 1).trim();
                        }
                        if (pdbName.contains(" ")) {
                            pdbName = pdbName.substring(0, pdbName.indexOf(" ")).trim();
                        } else {
                            pdbName = pdbName.substring(0, pdbName.indexOf("]")).trim();
                        }
                        // Takes the first H:M:S on the line, so [00:00:19] gives 00:00:19.
                        totalTime = lines[i].substring(matcher.start(), matcher.end());
                    } else {
                        try {
                            components.add(new ComponentSummary(lines[i]));
                        }catch (CommonException ex){
                            logger.info("skip an invalid line for ComponentSummary parsing: "+lines[i]);
                        }
                    }
                }
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("pdbName :: " + pdbName + "\n");
            sb.append("totalTime :: " + totalTime + "\n");
            for (ComponentSummary com : components) {
                sb.append(com.toString() + "\n");
            }
            return sb.toString();
        }

    }

    /**
     * One component row of a section, with its name, status, version and duration kept as text.
     */
    class ComponentSummary {
        final String name;
        final String status;
        final String version;
        final String duration;
        /**
         * lines[i]: Resource Manager    VALID   19.0.0.0.0  00:00:29
         * lines[i]: Datapatch      00:01:47
         */
        ComponentSummary(String componentStr) throws CommonException {
            String[] items = componentStr.split("\\s+");
            // Rows starting with Datapatch, Final Actions, Post Upgrade or Post Compile carry only
            // a name and a duration. The last item is the duration, status and version stay empty,
            // and the name is the text before the duration.
            if(componentStr.startsWith("Datapatch")
                    || componentStr.startsWith("Final Actions")
                    || componentStr.startsWith("Post Upgrade")
                    || componentStr.startsWith("Post Compile")){
                //it has only 2 fields
                duration = items[items.length-1];
                version = "";
                status = "";
                name = componentStr.substring(0,componentStr.indexOf(duration)).trim();
            }else {
                // Other rows need at least three items and take the last three as status, version
                // and duration; fewer raise COM109, which PDBSummary catches. Resource Manager
                // VALID 19.0.0.0.0 00:00:29 gives VALID, 19.0.0.0.0 and 00:00:29.
                if(items.length<3){
                    throw new COM109(new IllegalStateException());
                }
                duration = items[items.length - 1];
                version = items[items.length - 2];
                status = items[items.length - 3];
                // The name is cut at the first occurrence of the status text, which gives Resource
                // Manager in that example.
                name = componentStr.substring(0, componentStr.indexOf(status)).trim();//substring before status
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("name :: " + this.name + "     ");
            sb.append("status :: " + this.status + "     ");
            sb.append("version :: " + this.version + "     ");
            sb.append("duration :: " + this.duration + "     ");
            return sb.toString();
        }

    }
}
