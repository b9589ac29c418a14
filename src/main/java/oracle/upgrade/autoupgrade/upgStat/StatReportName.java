/*
 * Maps each statistics report to the text file name it is written under in the job's statistics
 * directory.
 */
package oracle.upgrade.autoupgrade.upgStat;

/**
 * Util with the name of the report 
 */
public enum StatReportName {
    

    REPORT_CATPROC("nonpdb_catproc.txt"),
    REPORT_FULL_PDBS("fullpdbs.txt"),
    REPORT_ROOT("nonpdb_upg.txt");

    private final String reportName;

    StatReportName(String reportName){
        this.reportName = reportName;
    }

    public String getReportName(){
        return this.reportName;
    }

}
