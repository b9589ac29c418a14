/*
 * Resource paths of bundled SQL scripts; StatTaskStandard and StatReport load them with
 * ResourceFinder by these paths and write them to disk.
 */
package oracle.upgrade.autoupgrade.upgStat;

/**
 * Resource paths of the statistic SQL scripts
 */
public enum StatScript {
    
    SQL_UTLUPD_CRTBLS("common/sql/utlupd_crtbls.sql"),
    SQL_UTLUPD_CRPKG("common/sql/utlupd_crpkg.sql"),
    SQL_UTLUPD_DRTBLS("common/sql/utlupd_drtbls.sql"),
    SQL_UTLUPD_CRRPT("common/sql/utlupd_crrpt.sql");

    private final String scriptPath;

    StatScript (String scriptPath){
        this.scriptPath = scriptPath;
    }
    
    public String getScriptPath(){
        return this.scriptPath;
    }

}
