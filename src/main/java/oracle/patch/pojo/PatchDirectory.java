/*
 * Holds the named Directory constants used by the patch stages, one per folder name, and offers
 * values() to list them. The class is only a static holder and cannot be instantiated.
 */
package oracle.patch.pojo;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.Directory;

public class PatchDirectory extends Directory
{
    /* Patch Config directories */
    public static final Directory DISPATCH_DIR = new Directory("dispatch");
    public static final Directory PENDING_DIR = new Directory("pending");
    public static final Directory PREACTION_DIR = new Directory("preaction");
    public static final Directory GOLDIMAGE_DIR = new Directory("goldimage");
    public static final Directory EXTRACT_DIR = new Directory("extract");
    public static final Directory INSTALL_DIR = new Directory("install");
    public static final Directory ROOH_DIR = new Directory("rooh");
    public static final Directory OPTIONS_DIR = new Directory("options");
    public static final Directory ROOTSH_DIR = new Directory("rootsh");
    public static final Directory DBTOOLS_DIR = new Directory("dbtools");
    /**
     * The folder name is opatch, not oh_patching as the field name might suggest.
     */
    public static final Directory OH_PATCHING_DIR = new Directory("opatch");
    public static final Directory DB_PATCHING_DIR = new Directory("db_patching");
    public static final Directory POSTACTION_DIR = new Directory("postaction");
    public static final Directory DROPGRP_DIR = new Directory("dropgrp");
    public static final Directory UPGRMAN_DIR = new Directory("upgrman");
    public static final Directory RESTORE_DIR = new Directory("restore");

    // No instantiation
    @SuppressWarnings("Singleton")
    private PatchDirectory()
    {
        // Java requires the super call to come first; the throw then stops any instance from being
        // made, including one made by reflection.
        super("");
        throw new IllegalStateException();
    }

    public static Directory[] values()
    {
        // Collects the static Directory fields of this class through Utilities.getStaticFields,
        // with Directory[]::new creating the returned array.
        return Utilities.getStaticFields(PatchDirectory.class, Directory.class, Directory[]::new);
    }
}
