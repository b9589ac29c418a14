package oracle.commonx.config.rac;

import java.util.List;

import oracle.commons.utils.errors.CommonException;

/**
 * What the cluster control utility (srvctl) of a home and the database itself tell of a database
 * managed by the clusterware, as {@link ClusterDetails} reads it.
 */
public interface SrvctlScannable {

    /**
     * @return the output of {@code srvctl config database} for the database
     * @throws CommonException if srvctl can't be run or does not know the database
     */
    String getSrvctlConfigOutput() throws CommonException;

    /**
     * @return the output of {@code srvctl status database} for the database
     * @throws CommonException if srvctl can't be run or does not know the database
     */
    String getInstancesStatus() throws CommonException;

    /**
     * @return the output of {@code srvctl getenv database} for the database
     * @throws CommonException if srvctl can't be run or does not know the database
     */
    String getEnvVarsInSrvctl() throws CommonException;

    /**
     * @return the server parameter file the database reports, null if it reports none
     */
    String getSpfileLocationFromQuery();

    /**
     * @return the server parameter file of each instance, as {@code <instance>@<spfile>} rows
     */
    List<String> getSpfileLocation();

    /**
     * @return the instances of the database, as {@code <instance>@<host>@<spfile>} rows
     */
    List<String> getNodeInstanceInfo();

    /**
     * @return true if the database runs as a cluster database
     */
    boolean isClusterDatabase();
}
