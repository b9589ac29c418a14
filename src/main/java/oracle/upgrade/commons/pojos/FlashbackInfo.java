package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * The fast recovery area of a database as V$RECOVERY_FILE_DEST and its parameters show it.
 */
public class FlashbackInfo implements Serializable {

  private static final long serialVersionUID = 7470381126245581045L;

  private boolean active;
  private String name;
  private long limit;
  private long used;
  private long reclaimable;
  private long files;
  private String fileDest;
  private long dSize;

  /**
   * @param active      true if flashback is on
   * @param name        name of the recovery area
   * @param limit       space limit in bytes
   * @param used        space used in bytes
   * @param reclaimable reclaimable space in bytes
   * @param files       number of files in the area
   * @param fileDest    value of DB_RECOVERY_FILE_DEST
   * @param dSize       value of DB_RECOVERY_FILE_DEST_SIZE
   */
  public FlashbackInfo(boolean active, String name, long limit, long used, long reclaimable,
                       long files, String fileDest, long dSize) {
    this.active = active;
    this.name = name;
    this.limit = limit;
    this.used = used;
    this.reclaimable = reclaimable;
    this.files = files;
    this.fileDest = fileDest;
    this.dSize = dSize;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getLimit() {
    return limit;
  }

  public void setLimit(long limit) {
    this.limit = limit;
  }

  public long getUsed() {
    return used;
  }

  public void setUsed(long used) {
    this.used = used;
  }

  public long getReclaimable() {
    return reclaimable;
  }

  public void setReclaimable(long reclaimable) {
    this.reclaimable = reclaimable;
  }

  public long getFiles() {
    return files;
  }

  public void setFiles(long files) {
    this.files = files;
  }

  public String get_file_dest() {
    return fileDest;
  }

  public void set_file_dest(String fileDest) {
    this.fileDest = fileDest;
  }

  public long getDSize() {
    return dSize;
  }

  public void setDSize(long dSize) {
    this.dSize = dSize;
  }

  @Override
  public String toString() {
    return "FlashbackInfo{active=" + active + ", name=" + name + ", limit=" + limit + ", used="
        + used + ", reclaimable=" + reclaimable + ", files=" + files + ", fileDest=" + fileDest
        + ", dSize=" + dSize + "}";
  }
}
