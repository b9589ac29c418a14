/*
 * Adds detail to the upgrade summary for PDBs that have no section of their own in
 * upg_summary.log. Upg_summary parses the summary and reports the missing PDB names, and
 * PdbComponentsTracker pulls component timing lines from their catupgrd logs. Any text found is
 * written to upg_summary_extra.log, and a pointer note is appended to upg_summary.log, both in the
 * DBUPGRADE directory.
 */
package oracle.upgrade.autoupgrade.dbupgrade.loganalysis;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class LogAnalyzer {
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    private static final String upg_summary_file = "upg_summary.log";
    private static final String upg_summary_extra_file = "upg_summary_extra.log";

    public LogAnalyzer(UpgradeConfig upgCfg, UpgLogger logger) throws IOException {
        this.upgCfg = upgCfg;
        this.logger = logger;
    }

    /**
     * Nothing is written when no PDB is missing or when the tracker returns only blank text.
     */
    public void analyze () throws IOException {
        try {
            Upg_summary upg_summary = new Upg_summary(upgCfg, logger);
            File dir = new File(upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) +Constants.FILE_SEP);
            List<String> missedPDBs = upg_summary.getMissedPDbs();
            if(!missedPDBs.isEmpty()) {
                PdbComponentsTracker pt = new PdbComponentsTracker(dir, missedPDBs, logger);
                if (pt.generateOutput().trim().length() > 0 ) {
                    logger.info("create a new file: "+upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())+Constants.FILE_SEP+upg_summary_extra_file);
                    // Opened without append, so an existing upg_summary_extra.log is replaced.
                    try (FileWriter fw = new FileWriter(upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())+Constants.FILE_SEP+upg_summary_extra_file);
                         BufferedWriter writer = new BufferedWriter(fw);){
                        logger.info("create a new file: "+upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())+Constants.FILE_SEP+upg_summary_extra_file);
                        writer.write(pt.generateOutput());
                    }
                    // The true flag opens upg_summary.log in append mode, keeping its content and
                    // adding the note at the end.
                    try (FileWriter fw = new FileWriter(upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name())+Constants.FILE_SEP+upg_summary_file, true);
                         BufferedWriter writer = new BufferedWriter(fw);){
                        writer.write(Constants.NEW_LINE);
                        writer.write("*** Note: The following pdbs info are missing " + missedPDBs.toString() + Constants.NEW_LINE);
                        writer.write("*** Note: Check upg_summary_extra.log for details." + Constants.NEW_LINE);
                    }
                }
            }
        } catch (IOException ioE) {
            logger.warn(lang.txt("LAZ_M1",ioE.getMessage()));
            throw ioE;
        } catch (Exception e) {//This is just a log analyzer, it should not break the whole AutoUpgrade.
            logger.warn(lang.txt("LAZ_M1",e,e.getLocalizedMessage()));
        }
    }
}
