package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * The archive log destination of a database and the archive logs the upgrade is expected to
 * generate in it.
 */
public class ArchiveInfo implements Serializable {

  private static final long serialVersionUID = -6412083587162734493L;

  private String destName;
  private String destination;
  private String status;
  private long minArchiveGen;
  private long usableSpace;

  /**
   * @param destName      name of the LOG_ARCHIVE_DEST_n parameter
   * @param destination   directory (or ASM disk group) of the destination
   * @param status        status of the destination
   * @param minArchiveGen archive logs the upgrade is expected to generate, in bytes
   * @param usableSpace   usable space of the destination in bytes, -1 when not known
   */
  public ArchiveInfo(String destName, String destination, String status, long minArchiveGen,
                     long usableSpace) {
    this.destName = destName;
    this.destination = destination;
    this.status = status;
    this.minArchiveGen = minArchiveGen;
    this.usableSpace = usableSpace;
  }

  public String getDestName() {
    return destName;
  }

  public void setDestName(String destName) {
    this.destName = destName;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public long getMinArchiveGen() {
    return minArchiveGen;
  }

  public void setMinArchiveGen(long minArchiveGen) {
    this.minArchiveGen = minArchiveGen;
  }

  public long getUsableSpace() {
    return usableSpace;
  }

  public void setUsableSpace(long usableSpace) {
    this.usableSpace = usableSpace;
  }

  @Override
  public String toString() {
    return "ArchiveInfo{destName=" + destName + ", destination=" + destination + ", status="
        + status + ", minArchiveGen=" + minArchiveGen + ", usableSpace=" + usableSpace + "}";
  }
}
