/*
 * Lists two utilities, each with five fixed strings, and derives filesystem, database-object and
 * command-line names from them.
 */
package oracle.commons.boot;

public enum Utility {
    AUTOUPGRADE("AutoUpgrade", "AutoUpgrade", "autoupgrade.jar", "upgrade", "AUPG_"),
    AUTOPATCH("AutoUpgrade Patching", "AutoPatch", "autoupgrade.jar", "patch", "AUPG_PATCHING_");

    private final String officialName;
    private final String internalName;
    private final String jarFileName;
    private final String dirName;
    private final String zipPrefix;

    Utility(String officialName, String internalName, String jarFileName, String dirName, String zipPrefix) {
        this.officialName = officialName;
        this.internalName = internalName;
        this.jarFileName = jarFileName;
        this.dirName = dirName;
        this.zipPrefix = zipPrefix;
    }

    public String getOfficialName() {
        return officialName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public String getDirName() {
        return dirName;
    }

    public String getZipPrefix() {
        return zipPrefix;
    }

    /**
     * Same value as getDirName, e.g. "upgrade" for AUTOUPGRADE and "patch" for AUTOPATCH.
     */
    public String getPrefix() {
        return getDirName();
    }

    public String getFilesystemName() {
        // Lowercases the official name and turns spaces into underscores: "AutoUpgrade Patching"
        // becomes "autoupgrade_patching"; toLowerCase follows the default locale.
        return this.getOfficialName().toLowerCase().replace(" ", "_");
    }

    public String getDbObjectName() {
        // AUTOPATCH gives the fixed "au_patching" rather than its lowercased official name;
        // AUTOUPGRADE gives "autoupgrade".
        return this.isAutoPatch() ? "au_patching" : this.getOfficialName().toLowerCase();
    }

    public String getJarWithOption() {
        // Gives "autoupgrade.jar -patch" for AUTOPATCH and plain "autoupgrade.jar" for
        // AUTOUPGRADE.
        return String.format("%s%s", this.getJarFileName(), this.isAutoPatch() ? " -patch" : "");
    }

    private boolean isAutoPatch() {
        return this == AUTOPATCH;
    }

}
