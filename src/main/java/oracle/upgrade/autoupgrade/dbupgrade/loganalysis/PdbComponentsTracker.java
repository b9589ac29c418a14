/*
 * Collects timing blocks from the catupgrd log files of named PDBs in one directory.
 * generateOutput finds every regular file whose name matches each PDB in turn, then joins each
 * file's extracted block in that order. Each non-empty block is framed by Begin and End marker
 * lines naming the file.
 */
package oracle.upgrade.autoupgrade.dbupgrade.loganalysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.logger.UpgLogger;

/**
 * Search/Parse catupgrd*.log files and rip out component upgrading time info.
 */
public class PdbComponentsTracker {
    private final File dir;
    private final List<String> pdbs;
    private final UpgLogger logger;

    public PdbComponentsTracker(File dir, List<String> pdbs, UpgLogger logger) {
        this.dir = dir;
        this.pdbs = pdbs;
        this.logger = logger;
    }

    public String generateOutput() throws IOException {
        List<File> files = this.search(this.pdbs);
        StringBuffer output = new StringBuffer();
        for (File file : files) {
            output.append(parseFile(file));
        }

        return output.toString();
    }

    /**
     * Capture starts at a line calling dbms_registry_sys.time_stamp or time_stamp_display and runs
     * until the next line containing "Elapsed:". For the lines SELECT
     * dbms_registry_sys.time_stamp('x'), a result line, then Elapsed: 00:00:00.01, only the first
     * two are kept.
     */
    private String parseFile(File file) throws IOException {
        boolean isIt = false;
        StringBuffer output = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            while (line != null) {
                // The stop check runs before the capture check, so the Elapsed line clears isIt
                // and is not appended unless it also holds a SELECT marker.
                if(isIt && line.contains("Elapsed:")){
                    isIt = false;
                }
                if (line.contains("SELECT dbms_registry_sys.time_stamp('") ||
                        line.contains("SELECT dbms_registry_sys.time_stamp_display('") ||
                        isIt) {
                    output.append(line + "\n");
                    isIt = true;
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            throw e;
        }

        if(output.length()>0){
            output.insert(0, "#################Begin File:"+file.getName()+"###############################################\n");
            output.append("#################End File:"+file.getName()+"###############################################\n");
        }

        // Trimming drops the final newline, and a file with no matching lines yields an empty
        // string.
        return output.toString().trim();
    }

    private List<File> search(List<String> pdbs) {
        List<File> list = new ArrayList<>();
        if (pdbs.size() < 1) {
            return list;
        }

        for (String pdb : pdbs) {
            list.addAll(this.search(pdb));
        }
        return list;
    }

    /**
     * The name is lower-cased and pdb$seed becomes pdb_seed. A file matches when its name contains
     * catupgrd, digits, the name, optional digits, then log, so PDB$SEED finds
     * catupgrd12pdb_seed0.log. The match on the file name is case-sensitive.
     */
    private List<File> search(String pdbName) {
        List<File> list = new ArrayList<>();
        File[] files = this.dir.listFiles();
        pdbName = pdbName.toLowerCase(Locale.ENGLISH);
        if (pdbName.equals("pdb$seed")) {
            pdbName = "pdb_seed";
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                String fileName = file.getName();
                String patternStr = "catupgrd[0-9]+"+pdbName+"[0-9]*.log";
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(fileName);
                if (matcher.find()) {
                    list.add(file);
                    logger.info("Parsing upgrade log: "+file.getName());
                }
            }
        }
        return list;
    }
}
