package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A data or temp file of a tablespace.
 */
public class TablespaceFile implements Serializable {

  private static final long serialVersionUID = 5121806287433361408L;

  private final String name;
  private final boolean autoExtend;

  /**
   * @param name       full name of the file
   * @param autoExtend true if the file is auto extensible
   */
  public TablespaceFile(String name, boolean autoExtend) {
    this.name = name;
    this.autoExtend = autoExtend;
  }

  public String getName() {
    return name;
  }

  public boolean isAutoExtend() {
    return autoExtend;
  }

  @Override
  public String toString() {
    return name + (autoExtend ? " (AUTOEXTEND)" : "");
  }
}
