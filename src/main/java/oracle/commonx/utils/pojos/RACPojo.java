/*
 * Describes one database as the clusterware sees it, as a value object that can only be made
 * through the nested RACPojoBuilder or the standalone shortcut getDefaultInstance. The builder
 * starts every string field at "N/A", the kind at STANDALONE and the storage at OTHERS, so build()
 * with no setters already gives a complete object. The constructor copies the node list into an
 * unmodifiable one. The Optional getters treat "N/A", null and blank values as absent.
 * getLocalNode picks this node's instance in three steps: by SID, then by short host name, then a
 * new Instance built on the spot.
 */
package oracle.commonx.utils.pojos;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.rac.StorageType;

/**
 * What the clusterware knows of a database: its kind, its instances and where they run, and the files and
 * storage the cluster registration names.
 */
public final class RACPojo implements Serializable {
    private static final long serialVersionUID = -1190153301565006924L;

    /**
     * Used both as the builder default and as the "absent" marker that available() recognises, so
     * a field left at or set to this value reads as empty through the Optional getters.
     */
    private static final String NOT_AVAILABLE = "N/A";

    private final StorageType storageType;
    private final List<Instance> nodes;
    private final String pwFile;
    private final String mountPointPaths;
    private final String diskGroups;
    private final String spfile;
    private final DBType dbType;
    private final boolean clusterwareResource;
    private final boolean crsUpgrade;
    private final String spfileDetails;
    private final String tnsRAC;
    private final String oracleUnqName;
    private final boolean instancesRunning;

    private RACPojo(RACPojoBuilder builder) {
        this.storageType = builder.storageType;
        // The builder's list must not be null, because the ArrayList copy would throw. After
        // build(), changes to the caller's list do not reach this object, and callers of getNodes
        // cannot add or remove instances.
        this.nodes = Collections.unmodifiableList(new ArrayList<>(builder.nodes));
        this.pwFile = builder.pwFile;
        this.mountPointPaths = builder.mountPointPaths;
        this.diskGroups = builder.diskGroups;
        this.spfile = builder.spfile;
        this.dbType = builder.dbType;
        this.clusterwareResource = builder.clusterwareResource;
        this.crsUpgrade = builder.crsUpgrade;
        this.spfileDetails = builder.spfileDetails;
        this.tnsRAC = builder.tnsRAC;
        this.oracleUnqName = builder.oracleUnqName;
        this.instancesRunning = builder.instancesRunning;
    }

    /**
     * Information of a database the clusterware does not know: one instance, on the given node.
     *
     * @param oracleSid SID of the database
     * @param node      host of the instance
     * @return the information
     */
    public static RACPojo getDefaultInstance(String oracleSid, String node) {
        // Every other field keeps its builder default: storage OTHERS, flags false, spfile "N/A".
        // So isRegisteredOnSrvctl() is false and getPwFile, getTnsRac and getOracleUnqName are all
        // empty for this object.
        return new RACPojoBuilder()
                .nodes(Collections.singletonList(new Instance(oracleSid, node, NOT_AVAILABLE)))
                .dbType(DBType.STANDALONE)
                .tnsRAC(NOT_AVAILABLE)
                .oracleUnqName(NOT_AVAILABLE)
                .build();
    }

    public List<Instance> getNodes() {
        return nodes;
    }

    /**
     * @param config configuration of the database
     * @return the instance of the database on this node: the one named as the configuration's SID, else the one
     *         on this host, else the configuration's SID on this host
     */
    public Instance getLocalNode(CommonConfig config) {
        String sid = config.getSid();
        // Matches the SID case-insensitively through Instance.isLocalNode, and the first match in
        // list order wins. A null SID matches no instance, because equalsIgnoreCase(null) is
        // false.
        Optional<Instance> bySid = nodes.stream().filter(node -> node.isLocalNode(sid)).findFirst();
        if (bySid.isPresent()) {
            return bySid.get();
        }
        // The host lookup runs only when no instance matched by SID, so a SID match never depends
        // on name resolution.
        String host = localHostName();
        // Instances with a null host are skipped. When none matches, the Instance built here takes
        // the configuration's SID, this host and this object's spfile (or "N/A" if that is null);
        // it is returned but not added to nodes.
        return nodes.stream()
                .filter(node -> node.getHostName() != null && sameHost(node.getHostName(), host))
                .findFirst()
                .orElseGet(() -> new Instance(sid, host, spfile != null ? spfile : NOT_AVAILABLE));
    }

    /**
     * When the local host can't be resolved, "N/A" comes back. It is then compared as a host name,
     * so usually no node matches and the built Instance gets "N/A" as its host.
     */
    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return NOT_AVAILABLE;
        }
    }

    /**
     * Only the part before the first dot is compared, ignoring case. For example "rac1.a.b" and
     * "RAC1" both reduce to "rac1" and match, while "rac1" and "rac2.a" do not.
     */
    private static boolean sameHost(String a, String b) {
        String shortA = a.split("\\.")[0];
        String shortB = b.split("\\.")[0];
        return shortA.equalsIgnoreCase(shortB);
    }

    public DBType getDbType() {
        return dbType;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * @return the password file the cluster registration names, if any
     */
    public Optional<String> getPwFile() {
        return available(pwFile);
    }

    public String getSpfile() {
        return spfile;
    }

    /**
     * @return the TNS_ADMIN the cluster registration sets, if any
     */
    public Optional<String> getTnsRac() {
        return available(tnsRAC);
    }

    /**
     * @return the unique name of the database the cluster registration gives, if any
     */
    public Optional<String> getOracleUnqName() {
        return available(oracleUnqName);
    }

    public boolean isClusterwareResource() {
        return clusterwareResource;
    }

    public boolean isCrsUpgrade() {
        return crsUpgrade;
    }

    /**
     * @return true if the database is registered in the clusterware ({@code srvctl})
     */
    public boolean isRegisteredOnSrvctl() {
        // A null kind counts as not registered; every kind other than STANDALONE counts as
        // registered.
        return dbType != null && dbType != DBType.STANDALONE;
    }

    /**
     * Present values are returned unchanged, not trimmed. Only null, whitespace-only and the exact
     * string "N/A" become empty.
     */
    private static Optional<String> available(String value) {
        return (value == null || value.trim().isEmpty() || value.equals(NOT_AVAILABLE)) ? Optional.empty()
                : Optional.of(value);
    }

    @Override
    public String toString() {
        return "RACPojo{dbType=" + dbType + ", nodes=" + nodes + ", storageType=" + storageType + ", spfile=" + spfile
                + ", pwFile=" + pwFile + ", diskGroups=" + diskGroups + ", mountPointPaths=" + mountPointPaths
                + ", spfileDetails=" + spfileDetails + ", tnsRAC=" + tnsRAC + ", oracleUnqName=" + oracleUnqName
                + ", clusterwareResource=" + clusterwareResource + ", crsUpgrade=" + crsUpgrade
                + ", instancesRunning=" + instancesRunning + '}';
    }

    /**
     * Builder of {@link RACPojo}.
     */
    public static final class RACPojoBuilder {
        /**
         * These defaults mirror getDefaultInstance: a database with no nodes, standalone, no
         * cluster flags, and every string "N/A".
         */
        private StorageType storageType = StorageType.OTHERS;
        private List<Instance> nodes = Collections.emptyList();
        private String pwFile = NOT_AVAILABLE;
        private String mountPointPaths = NOT_AVAILABLE;
        private String diskGroups = NOT_AVAILABLE;
        private String spfile = NOT_AVAILABLE;
        private DBType dbType = DBType.STANDALONE;
        private boolean clusterwareResource = false;
        private boolean crsUpgrade = false;
        private String spfileDetails = NOT_AVAILABLE;
        private String tnsRAC = NOT_AVAILABLE;
        private String oracleUnqName = NOT_AVAILABLE;
        private boolean instancesRunning = false;

        public RACPojoBuilder storageType(StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        /**
         * Only the reference is kept here; the copy is taken in the RACPojo constructor at
         * build(), so one builder can build several objects and later list changes reach only
         * objects not yet built.
         */
        public RACPojoBuilder nodes(List<Instance> nodes) {
            this.nodes = nodes;
            return this;
        }

        public RACPojoBuilder pwFile(String pwFile) {
            this.pwFile = pwFile;
            return this;
        }

        public RACPojoBuilder mountPointPaths(String mountPointPaths) {
            this.mountPointPaths = mountPointPaths;
            return this;
        }

        public RACPojoBuilder diskGroups(String diskGroups) {
            this.diskGroups = diskGroups;
            return this;
        }

        public RACPojoBuilder spfile(String spfile) {
            this.spfile = spfile;
            return this;
        }

        public RACPojoBuilder dbType(DBType dbType) {
            this.dbType = dbType;
            return this;
        }

        public RACPojoBuilder isClusterwareResource(boolean clusterwareResource) {
            this.clusterwareResource = clusterwareResource;
            return this;
        }

        public RACPojoBuilder crsUpgrade(boolean crsUpgrade) {
            this.crsUpgrade = crsUpgrade;
            return this;
        }

        public RACPojoBuilder spfileDetails(String spfileDetails) {
            this.spfileDetails = spfileDetails;
            return this;
        }

        public RACPojoBuilder tnsRAC(String tnsRAC) {
            this.tnsRAC = tnsRAC;
            return this;
        }

        public RACPojoBuilder oracleUnqName(String oracleUnqName) {
            this.oracleUnqName = oracleUnqName;
            return this;
        }

        public RACPojoBuilder instancesRunnng(boolean instancesRunning) {
            this.instancesRunning = instancesRunning;
            return this;
        }

        public RACPojo build() {
            return new RACPojo(this);
        }
    }
}
