package oracle.commonx.utils.pojos;

import java.io.Serializable;
import java.util.Objects;

/**
 * One instance of a database: its name, the host it runs on and its server parameter file.
 */
public final class Instance implements Serializable {
    private static final long serialVersionUID = 8857915440383133792L;

    private final String instanceName;
    private final String hostName;
    private final String spfile;

    public Instance(String instanceName, String hostName, String spfile) {
        this.instanceName = instanceName;
        this.hostName = hostName;
        this.spfile = spfile;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSpfile() {
        return spfile;
    }

    /**
     * @param oracleSid SID of the instance the utility works on
     * @return true if this is that instance, the one running on this node
     */
    public boolean isLocalNode(String oracleSid) {
        return instanceName != null && instanceName.equalsIgnoreCase(oracleSid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Instance)) {
            return false;
        }
        Instance other = (Instance) o;
        return Objects.equals(instanceName, other.instanceName) && Objects.equals(hostName, other.hostName)
                && Objects.equals(spfile, other.spfile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceName, hostName, spfile);
    }

    @Override
    public String toString() {
        return "Instance{instanceName=" + instanceName + ", hostName=" + hostName + ", spfile=" + spfile + '}';
    }
}
