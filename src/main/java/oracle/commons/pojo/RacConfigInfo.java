/*
 * Reports RAC details of a database: unique name, spfile data, node and instance information,
 * cluster setting and ASM disk groups.
 */
package oracle.commons.pojo;

import java.util.List;

public interface RacConfigInfo {
  String getDbUniqueName();

  List<String> getSpfileInfo();

  String getSpfileFromQuery();

  List<String> getNodeInstanceInfo();

  boolean findClusterDatabaseValue();

  List<String> getASMDiskGroups();

}
