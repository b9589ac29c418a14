/*
 * Names the working directory of each upgrade stage as a public static Directory constant and
 * gathers them all through values(). The class is never instantiated, because its private
 * constructor always throws.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.Directory;

/**
 * Holds the directories used by the upgrade stages.
 */
public class UpgradeDirectory extends Directory {

    // Setup
    public static final Directory SETUP_DIR =  new Directory("setup");
    // ClonePDB
    public static final Directory  CLONEPDB_DIR = new Directory("clonepdb");
    // Db Analyze
    public static final Directory  PREUPGRADE_DIR = new Directory("preupgrade");
    // Drain
    public static final Directory  DRAIN_DIR = new Directory("drain");
    // DbUpgrade
    public static final Directory  DBUPGRADE_DIR = new Directory("dbupgrade");
    // Create New Home
    public static final Directory  CREATEORACLEHOME_DIR = new Directory("createhome");
    // PostUpgrade
    public static final Directory  POSTUPGRADE_DIR = new Directory("postupgrade");
    // DB Update Status
    public static final Directory  SYSUPDATES_DIR = new Directory("sysupdates");
    // Convert noncdb to pdb
    public static final Directory  NONCDB_TO_PDB_DIR = new Directory("noncdbtopdb");
    // Unplug PDB
    public static final Directory  UNPLUG_DIR = new Directory("unplug");
    // Upgrade Status
    public static final Directory  UPGSTAT  = new Directory("upgstat");

    private UpgradeDirectory(){
        // Directory has to be constructed before anything else runs, so an empty name is passed
        // just to satisfy the super call before the throw.
        super("");
        throw new IllegalStateException();
    }

    /**
     * Passes this class, the Directory type and an array constructor to Utilities.getStaticFields,
     * so the result depends on the static Directory fields declared above rather than on a
     * hand-kept list.
     */
    public static Directory[] values(){
        return Utilities.getStaticFields(UpgradeDirectory.class, Directory.class, Directory[]::new);
    }
}
