package oracle.upgrade.commons.pojos;

/**
 * A container assigned to a cluster node, the node given by its position in the node list.
 */
public class NodeData {

  private final int nodeNumber;
  private final String conName;

  /**
   * @param nodeNumber position of the node in the node list
   * @param conName    container assigned to the node
   */
  public NodeData(int nodeNumber, String conName) {
    this.nodeNumber = nodeNumber;
    this.conName = conName;
  }

  public int getNodeNumber() {
    return nodeNumber;
  }

  public String getConName() {
    return conName;
  }

  @Override
  public String toString() {
    return "NodeData{nodeNumber=" + nodeNumber + ", conName=" + conName + "}";
  }
}
