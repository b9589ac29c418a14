/*
 * Splits the container names of the DBUPGRADE stage across cluster nodes and returns a map from
 * hostname to its containers. The constructor reads and sorts the RAC hostnames. matchPDBs checks
 * maxActiveNodes, then picks the local node plus followers with getActiveNodes. It then chooses
 * one of three layouts: everything on the upgrade node, round-robin when containers outnumber
 * nodes, or one container per node.
 */
package oracle.upgrade.autoupgrade.ddbu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.NodeData;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class MatchMaker {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final int maxActiveNodes;
  private final int totalNodes;
  private final List<String> allNodes;

  /**
   * @param uc
   * @param logger
   * @param maxActiveNodes number of nodes to use; must be at least 1 and no
   *                       more than the number of cluster nodes
   */
  private MatchMaker(UpgradeConfig uc, UpgLogger logger, int maxActiveNodes) {
    this.logger = logger;
    this.uc = uc;
    this.maxActiveNodes = maxActiveNodes;
    // Sorting fixes the order in which follower nodes are picked, whatever order the RAC info
    // lists them in.
    allNodes = uc.getRACInfo().getNodes().stream().map(Instance::getHostName)
      .sorted().collect(Collectors.toList());
    this.totalNodes = allNodes.size();
  }

  public static MatchMaker newInstance(UpgradeConfig uc, UpgLogger logger,
                                       int maxActiveNodes) {
    return new MatchMaker(uc, logger, maxActiveNodes);
  }

  /**
   * Return all active nodes up to maxActiveNodes count
   *
   * @param localInstance local instance
   * @return the local hostname followed by the other hostnames
   */
  private List<String> getActiveNodes(Instance localInstance) {
    final List<String> nodes = new ArrayList<>();
    nodes.add(localInstance.getHostName());
    // The local host is removed case-insensitively and the rest are taken in sorted order, up to
    // maxActiveNodes - 1. Example: nodes [a,b,c,d], local c, maxActiveNodes 3 gives [c,a,b].
    final List<String> subList =
      allNodes.stream().filter(s -> !s.equalsIgnoreCase(localInstance.getHostName())).collect(Collectors.toList())
        .stream().limit(maxActiveNodes - 1).collect(Collectors.toList());
    nodes.addAll(subList);
    return nodes;
  }

  public Map<String, List<String>> matchPDBs() {
    logger.info(lang.entxt("START"));
    // The range is checked here, not in the constructor, and the exception message is only the
    // rejected number.
    if (maxActiveNodes > totalNodes || maxActiveNodes < 1) {
      throw new IllegalArgumentException(String.valueOf(maxActiveNodes));
    }
    logger.info(lang.entxt("MM_M8", allNodes.toString()));

    final Instance localInstance = uc.getRACInfo().getLocalNode(uc);
    final List<String> nodes = getActiveNodes(localInstance);
    logger.info(lang.entxt("MM_M4", nodes.toString()));

    final List<String> conNames =
      new ArrayList<>(uc.getPdbNamesList(Stage.DBUPGRADE));
    logger.info(lang.entxt("MM_M5", conNames.toString()));

    // Insertion order keeps the local node's entry first in the round-robin layout.
    final Map<String, List<String>> map = new LinkedHashMap<>();

    // This case is keyed by the configured upgrade node, not by the local hostname.
    if (conNames.size() <= 2 || nodes.size() == 1 ||
      uc.getRACInfo().getDbType() != DBType.RAC) {

      // Nothing to distribute: all containers go to the upgrade node
      map.put(uc.getUpgradeNode(), conNames);
      return map;
    }

    if (conNames.size() > nodes.size()) {
      logger.info(
        lang.entxt("MM_M3", maxActiveNodes, totalNodes));

      // Main and follower counts are only logged. Example: 7 containers on 3 nodes gives 2.33, so
      // main is 3 and follower is 2.
      final float size = ((float) conNames.size()) / nodes.size();

      final double dMaxActivePDBsMain = Math.ceil(size);
      final double dMaxActivePDBsFollower = Math.floor(size);
      final int maxActivePDBsMain = (int) dMaxActivePDBsMain;
      final int maxActivePDBsFollower = (int) dMaxActivePDBsFollower;
      logger.info(lang.entxt("MM_M1", maxActivePDBsMain,
        maxActivePDBsFollower));

      final int maxNodeSize = nodes.size();
      final ArrayList<NodeData> containerNames = new ArrayList<>();

      // assign containers to nodes round-robin
      int x = 0;

      for (String conName : conNames) {
        // Wraps the node index. With 7 containers and 3 nodes, node 0 gets containers 0, 3 and 6,
        // and nodes 1 and 2 get two each.
        if (x == maxNodeSize) {
          x = 0;
        }
        containerNames.add(new NodeData(x++, conName));
      }

      // all nodes
      for (int i = 0; i < maxNodeSize; i++) {
        final List<String> conNameList = new ArrayList<>();
        final String node = nodes.get(i);
        // collect the containers assigned to this node
        for (NodeData nodeData : containerNames) {
          if (nodeData.getNodeNumber() == i) {
            conNameList.add(nodeData.getConName());
          }
        }
        logger.info(lang.entxt("MM_M6", node, conNameList.size()));
        logger.info(lang.entxt("MM_M2", node, conNameList));
        map.put(node, conNameList);
      }
    } else {
      // Reached when there are 3 or more containers and no more of them than nodes. PDB$SEED gets
      // the local host to itself, and that host leaves the pool so the other containers go to
      // different nodes.
      if (conNames.contains("PDB$SEED")) {
        map.put(localInstance.getHostName(),
          Collections.singletonList("PDB$SEED"));

        conNames.remove("PDB$SEED");
        nodes.remove(localInstance.getHostName());
      }

      int nodeNumber = 0;
      // Since containers do not outnumber nodes, each container gets its own node in list order.
      for (String conName : conNames) {
        final String node = nodes.get(nodeNumber++);
        map.put(node, Collections.singletonList(conName));
      }
      return map;
    }

    logger.info(lang.entxt("END"));
    return map;
  }
}
