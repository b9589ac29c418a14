/*
 * Immutable, serializable collection of one name, ten long sizes or counts, an int file count and
 * two flags. All are fixed in the constructor and only read afterwards. No value is derived here:
 * figures such as avail or additionalSize are supplied by the caller and are never recomputed from
 * limit, used or reclaimable. toString lists every field for logging.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class RecoveryInfo implements Serializable {
  private static final long serialVersionUID = 894591707350699122L;
  
  private final String name;
  private final long limit;
  private final long used;
  private final long dSize;
  private final long reclaimable;
  /**
   * Held as an int, unlike the other counts and sizes, so a value above Integer.MAX_VALUE cannot
   * be passed in.
   */
  private final int files;
  private final long avail;

  private final long minArchiveGen;
  private final long minFlashbackGen;
  private final long minFraSize;
  private final long minFreespaceReqd;
  private final long additionalSize;

  private final boolean is_archivelog_in_fra;
  private final boolean db_fra_set;


  /**
   * Fourteen positional arguments, ten of them long and adjacent. A swapped pair such as used and
   * dSize, or minFraSize and minFreespaceReqd, compiles without error. Callers must follow exactly
   * the order name, limit, used, dSize, reclaimable, files, avail, minArchiveGen, minFlashbackGen,
   * minFraSize, minFreespaceReqd, additionalSize and then the two flags.
   */
  public RecoveryInfo(String name, long limit, long used, long dSize, long reclaimable
          , int files, long avail, long minArchiveGen, long minFlashbackGen
          , long minFraSize, long minFreespaceReqd, long additionalSize
          , boolean is_archivelog_in_fra, boolean db_fra_set) {
    this.name = name;
    this.limit = limit;
    this.used = used;
    this.dSize = dSize;
    this.reclaimable = reclaimable;
    this.files = files;
    this.avail = avail;
    this.minArchiveGen = minArchiveGen;
    this.minFlashbackGen = minFlashbackGen;
    this.minFraSize = minFraSize;
    this.minFreespaceReqd = minFreespaceReqd;
    this.additionalSize = additionalSize;
    this.is_archivelog_in_fra = is_archivelog_in_fra;
    this.db_fra_set = db_fra_set;
  }

  public String getName() {
    return name;
  }

  public long getLimit() {
    return limit;
  }

  public long getUsed() {
    return used;
  }

  public long getDSize() {
    return dSize;
  }

  public long getReclaimable() {
    return reclaimable;
  }

  public int getFiles() {
    return files;
  }

  public long getAvail() {
    return avail;
  }

  public long getMinArchiveGen() {
    return minArchiveGen;
  }

  public long getMinFlashbackGen() {
    return minFlashbackGen;
  }

  public long getMinFraSize() {
    return minFraSize;
  }

  public long getMinFreespaceReqd() {
    return minFreespaceReqd;
  }

  public long getAdditionalSize() {
    return additionalSize;
  }

  /**
   * Returns the flag exactly as passed. It is never cross-checked against the size values.
   */
  public boolean get_is_archivelog_in_fra() {
    return is_archivelog_in_fra;
  }
  
  public boolean get_db_fra_set() {
    return db_fra_set;
  }

  @Override
  public String toString() {
    // The name is wrapped in single quotes, so a null name prints as 'null'.
    return "RecoveryInfo{" +
            "name='" + name + '\'' +
            ", limit=" + limit +
            ", used=" + used +
            ", dSize=" + dSize +
            ", reclaimable=" + reclaimable +
            ", files=" + files +
            ", avail=" + avail +
            ", minArchiveGen=" + minArchiveGen +
            ", minFlashbackGen=" + minFlashbackGen +
            ", minFraSize=" + minFraSize +
            ", minFreespaceReqd=" + minFreespaceReqd +
            ", additionalSize=" + additionalSize +
            ", is_archivelog_in_fra=" + is_archivelog_in_fra +
            ", db_fra_set=" + db_fra_set +
            '}';
  }
}
