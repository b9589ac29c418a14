package oracle.patch.updater.mapping;

import java.util.Objects;

import oracle.patch.pojo.PatchApply;

/**
 * AruMapRecord represents one aru map entry: patch apply, version and bug number
 *
 * @see AruMapManager
 *
 */
public class AruMapRecord {

    /**
     * Reference to the 'apply' of the patch
     */
    private final PatchApply apply;

    /**
     * string version
     */
    private final String version;

    /**
     * bugNumber of the patch
     */
    private final long bugNumber;

    /**
     * AruMapRecord constructor
     *
     * @param apply patchApply enum defined passed in to the constructor
     * @param version string version of the patch
     * @param bugNumber long bugNumber for the patch
     */
    public AruMapRecord(PatchApply apply, String version, long bugNumber) {
        this.apply = apply;
        this.version = version;
        this.bugNumber = bugNumber;
    }

    /**
     * get the patchApply enum of the aruMapRecordEntry
     *
     * @return apply PatchApply object
     */
    public PatchApply getApply() {
        return apply;
    }

    /**
     * get version of the aruMapRecord entry
     *
     * @return version string version
     */
    public String getVersion() {
        return version;
    }

    /**
     * get bugNumber of the AruMapRecord
     *
     * @return bugNumber long bugNumber
     */
    public long getBugNumber() {
        return bugNumber;
    }

    /**
     * equals
     *
     * @param o two AruMapRecord objects to be compared
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        AruMapRecord that = (AruMapRecord) o;
        return ((bugNumber == that.bugNumber) && Objects.equals(apply, that.apply))
                && Objects.equals(version, that.version);
    }

    /**
     * hashCode of this AruMapRecord object
     *
     * @return hash
     */
    @Override
    public int hashCode() {
        return Objects.hash(apply, version, bugNumber);
    }

    /**
     * toString of this AruMapRecord object
     *
     * @return the string
     */
    @Override
    public String toString() {
        return new StringBuilder().append("AruMapRecord{").append("apply=").append(apply).append(", version='")
                .append(version).append('\'').append(", bugNumber=").append(bugNumber).append('}')
                .toString();
    }
}
