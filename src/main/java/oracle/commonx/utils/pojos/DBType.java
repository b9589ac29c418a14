package oracle.commonx.utils.pojos;

/**
 * Kind of database as the clusterware knows it; the names of the clustered kinds are those printed by
 * {@code srvctl config database} ("Type: RAC").
 */
public enum DBType {
    /** Not registered in the clusterware. */
    STANDALONE,
    /** Registered in the clusterware, single instance. */
    SINGLE,
    /** Real application cluster database. */
    RAC,
    /** Cluster database running one instance at a time. */
    RACOneNode
}
