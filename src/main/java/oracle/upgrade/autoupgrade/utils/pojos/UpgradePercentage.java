package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

/**
 * A row of the upgrade progress table of a database: a container and the text of its progress.
 */
public class UpgradePercentage implements Serializable {
  private static final long serialVersionUID = 5219746150340087516L;

  private final String conName;
  private volatile String percentage;

  public UpgradePercentage(String conName, String percentage) {
    this.conName = conName;
    this.percentage = percentage;
  }

  public String getConName() {
    return conName;
  }

  public String getPercentage() {
    return percentage;
  }

  public void setPercentage(String percentage) {
    this.percentage = percentage;
  }

  @Override
  public String toString() {
    return "UpgradePercentage{conName=" + conName + ", percentage=" + percentage + '}';
  }
}
