/*
 * Immutable, serializable description of a tablespace: its space figures, its upgrade size
 * requirements, flags and its list of files. Every size is computed elsewhere and passed in. The
 * class derives only two things from the file list: a representative file name that prefers
 * autoextensible files, and whether any file still autoextends. The file list is kept by
 * reference, so both derived answers follow any later change to that list.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * Requires usage of getter methods getName(), getFileNameInTbs(), ...
 */
public class Tablespace implements Serializable {

  private static final long serialVersionUID = 1174476031264923043L;

  private final String name;
  private final long inUse;
  private final long allocatedToTbs;
  private final long autoExtendAvail;
  private final long available;

  private final long reqForUpgrade;
  /**
   * If the tablespace is autoextensible, then this value contains the size
   * to increase, otherwise it contains the minimum between:
   * a) max possible size to increase a datafile if reqForUpgrade is greater
   * or
   * b) the reqForUpgrade
   */
  private final long toIncrease;
  /**
   * This value take in mind the maxsize of the first autoextensible datafile
   * which is smaller than the reqForUpgrade value
   */
  private final long minReqForUpgrade;
  /**
   * Additional allocation for upgrade to complete
   */
  private final long addAllocForUpgrade;

  /**
   * Used as given. A null list makes getFileNameInTbs and isaFileHasAutoExtendOn throw
   * NullPointerException, while an empty list gives null and false respectively.
   */
  private final List<TablespaceFile> tsFiles;
  private final boolean isTempTbs;
  private final boolean isLocallyManaged;
  private final String contents;
  private final boolean isUndoTbs;
  private final long maxExtents;

  /**
   * The parameter order differs from the field declarations: isUndoTbs comes before
   * isLocallyManaged, and both are adjacent booleans. Swapping them, or any of the nine adjacent
   * longs, compiles silently, so callers must follow this exact order.
   */
  public Tablespace(String name,
                    long inUse,
                    long allocatedToTbs,
                    long autoExtendAvail,
                    long available,
                    long reqForUpgrade,
                    long toIncrease,
                    long minReqForUpgrade,
                    long addAllocForUpgrade,
                    List<TablespaceFile> tsFiles,
                    boolean isTempTbs,
                    boolean isUndoTbs,
                    boolean isLocallyManaged,
                    String contents,
                    long maxExtents) {
    this.name = name;
    this.inUse = inUse;
    this.allocatedToTbs = allocatedToTbs;
    this.autoExtendAvail = autoExtendAvail;
    this.available = available;
    this.reqForUpgrade = reqForUpgrade;
    this.toIncrease = toIncrease;
    this.minReqForUpgrade = minReqForUpgrade;
    this.addAllocForUpgrade = addAllocForUpgrade;
    this.tsFiles = tsFiles;
    this.isTempTbs = isTempTbs;
    this.isUndoTbs = isUndoTbs;
    this.isLocallyManaged = isLocallyManaged;
    this.contents = contents;
    this.maxExtents = maxExtents;
  }

  public String getName() {
    return name;
  }

  public long getInUse() {
    return inUse;
  }

  public long getAllocatedToTbs() {
    return allocatedToTbs;
  }

  public long getAutoExtendAvail() {
    return autoExtendAvail;
  }

  public long getAvailable() {
    return available;
  }

  public long getReqForUpgrade() {
    return reqForUpgrade;
  }

  public long getToIncrease() {
    return toIncrease;
  }

  public long getMinReqForUpgrade() {
    return minReqForUpgrade;
  }

  public long getAddAllocForUpgrade() {
    return addAllocForUpgrade;
  }

  public String getFileNameInTbs() {
    // The comparator ranks autoextensible files ahead of the rest and treats files with the same
    // flag as equal. Stream.min keeps the earlier element on a tie, so with files [A off, B on, C
    // on] it picks B, and with none autoextending it picks the first file.
    Optional<TablespaceFile> tsFile = tsFiles.stream().min((o1, o2) -> {
      if (o1.isAutoExtend() == o2.isAutoExtend()) return 0;
      if (o1.isAutoExtend()) return -1;
      return 1;
    });
    // Gives null when the list is empty, and also when the chosen file's name is null, since map
    // turns a null name into an empty Optional.
    return tsFile.map(TablespaceFile::getName).orElse(null);
  }
  
  /* Returns true if there is autoextend still on for at least one file */
  public boolean isaFileHasAutoExtendOn() {
    // False for an empty list. One autoextensible file anywhere in the list is enough to return
    // true.
    return tsFiles.stream().anyMatch(TablespaceFile::isAutoExtend);
  }

  public boolean isUndoTbs() {
    return isUndoTbs;
  }

  public boolean isTempTbs() {
    return isTempTbs;
  }

  public boolean isLocallyManaged() {
    return isLocallyManaged;
  }

  public String getContents() {
    return contents;
  }

  public long getMaxExtents() {
    return maxExtents;
  }

  @Override
  public String toString() {
    // The field order here differs from the constructor's: isLocallyManaged is printed before
    // contents, and isUndoTbs after them. tsFiles is printed through the list's own toString.
    return "Tablespace{" +
            "name='" + name + '\'' +
            ", inUse=" + inUse +
            ", allocatedToTbs=" + allocatedToTbs +
            ", autoExtendAvail=" + autoExtendAvail +
            ", available=" + available +
            ", reqForUpgrade=" + reqForUpgrade +
            ", toIncrease=" + toIncrease +
            ", minReqForUpgrade=" + minReqForUpgrade +
            ", addAllocForUpgrade=" + addAllocForUpgrade +
            ", tsFiles=" + tsFiles +
            ", isTempTbs=" + isTempTbs +
            ", isLocallyManaged=" + isLocallyManaged +
            ", contents='" + contents + '\'' +
            ", isUndoTbs=" + isUndoTbs +
            ", maxExtents=" + maxExtents +
            '}';
  }
}
