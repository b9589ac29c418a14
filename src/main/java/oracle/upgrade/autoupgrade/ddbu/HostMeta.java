/*
 * Immutable-reference, serializable record of one host's part in a distributed upgrade: process
 * id, work directory, config file, hostname, assigned containers, instance name and log directory,
 * built only through newInstance and read through getters.
 */
package oracle.upgrade.autoupgrade.ddbu;

import java.io.Serializable;
import java.util.List;

public class HostMeta implements Serializable {
  /**
   * Fixed so serialized instances stay readable as long as the field layout is compatible.
   */
  private static final long serialVersionUID = 7685554233566432539L;

  private final String PID;
  private final String workDir;
  private final String auConfigFile;
  private final String hostname;
  private final List<String> PDBs;
  private final String instanceName;
  private final String auLogsDir;

  private HostMeta(String PID, String workDir, String auConfigFile,
                   String hostname, List<String> PDBs, String instanceName,
                   String auLogsDir) {
    this.PID = PID;
    this.workDir = workDir;
    this.auConfigFile = auConfigFile;
    this.hostname = hostname;
    // The list is stored as given, so later changes by the caller show through getPDBs.
    this.PDBs = PDBs;
    this.instanceName = instanceName;
    this.auLogsDir = auLogsDir;
  }

  /**
   * The remoteWorkDir argument becomes the value returned by getWorkDir.
   */
  public static HostMeta newInstance(String PID, String remoteWorkDir,
                                     String auConfigFile,
                                     String hostname, List<String> PDBs,
                                     String instanceName, String auLogsDir) {

    return new HostMeta(PID, remoteWorkDir, auConfigFile, hostname, PDBs,
                        instanceName, auLogsDir);
  }

  public String getInstanceName() {
    return instanceName;
  }

  public String getPID() {
    return PID;
  }

  public String getWorkDir() {
    return workDir;
  }

  public String getHostname() {
    return hostname;
  }

  public String getAuConfigFile() {
    return auConfigFile;
  }

  public List<String> getPDBs() {
    return PDBs;
  }

  public String getAuLogsDir() {
    return auLogsDir;
  }

  @Override
  public String toString() {
    return "HostMeta{" + "PID='" + PID + '\'' + ", workDir='" + workDir + '\'' +
      ", auConfigFile='" + auConfigFile + '\'' + ", hostname='" + hostname +
      '\'' + ", PDBs=" + PDBs + ", instanceName='" + instanceName + '\'' +
      ", auLogsDir='" + auLogsDir + '\'' + '}';
  }
}
