package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the srvctl command lines that give a cluster database back to its source home
 */
public class RacActionsLists {

    private final String srvctl;
    private final String dbOption;
    private final String dbName;
    private final String sourceHome;

    /**
     * @param srvctl     location of the srvctl binary to run
     * @param dbOption   the database option of this srvctl version (-db or -d)
     * @param dbName     the database name
     * @param sourceHome the home the database goes back to
     */
    public RacActionsLists(String srvctl, String dbOption, String dbName, String sourceHome) {
        this.srvctl = srvctl;
        this.dbOption = dbOption;
        this.dbName = dbName;
        this.sourceHome = sourceHome;
    }

    /**
     * @return the command that points the cluster resource at the source home (same version)
     */
    public List<String> modifyRac() {
        return Arrays.asList(srvctl, "modify", "database", dbOption, dbName, "-oraclehome", sourceHome);
    }

    /**
     * @param sourceVersion version the database goes back to
     * @return the command that downgrades the cluster resource to the source home and version
     */
    public List<String> downgrade(String sourceVersion) {
        return Arrays.asList(srvctl, "downgrade", "database", dbOption, dbName, "-oraclehome", sourceHome,
                "-targetversion", sourceVersion);
    }
}
