/*
 * Holds an immutable description of a database cloned over a db link: its local name, remote name
 * and unique name, version, the link itself, and flags for dropping the link, same system and
 * closing the source. A ClonedDB is found again through the clone options map of CommonConfig,
 * which maps a Container to its ClonedDB. getContainer searches that map backwards, from value to
 * key, and getContainerOrElse turns a miss into an exception. The class is Serializable, so the
 * DBLink it holds is Serializable too.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.DBLinkWithVersion;

/**
 * A database cloned over a db link.
 *
 *
 * @see oracle.commonx.utils.wallet.DBLinkWithVersion
 * @see Container
 * @see DBLink
 */
public class ClonedDB implements DBLinkWithVersion, Serializable {

    private static final long serialVersionUID = 1985960697733806584L;

    private final String name;
    private final String remoteDbName;
    private final String remoteDbUniqueName;
    private final String dbVersion;
    private final boolean isNonCDB;
    private final DBLink dbLink;
    private final boolean dropDbLink;

    private final boolean sameSystem;

    private final boolean closeSource;

    /**
     * The parameter order differs from the field order, and three of the String arguments sit next
     * to each other, so swapping name, remoteDbName or remoteDbUniqueName at a call site still
     * compiles.
     */
    public ClonedDB(String name,
                    boolean isNonCDB,
                    DBLink dbLink,
                    boolean dropDbLink,
                    String remoteDbName,
                    String remoteDbUniqueName,
                    String dbVersion,
                    boolean sameSystem,
                    boolean closeSource){
        this.dbVersion = dbVersion;
        this.name      = name;
        this.isNonCDB  = isNonCDB;
        this.dbLink    = dbLink;
        this.dropDbLink = dropDbLink;
        this.remoteDbName    = remoteDbName;
        this.remoteDbUniqueName = remoteDbUniqueName;
        this.sameSystem = sameSystem;
        this.closeSource = closeSource;
    }

    public String getName() {
        return name;
    }

    public boolean isNonCDB() {
        return isNonCDB;
    }

    @Override
    public DBLink getDbLink() {
        return dbLink;
    }

    public String getRemoteDbName() {
        return remoteDbName;
    }

    public String getRemoteDbUniqueName() {
        return remoteDbUniqueName;
    }

    @Override
    public String getDbVersion() {
        return dbVersion;
    }

    public boolean isDropDbLink() {
        return dropDbLink;
    }

    public boolean isSameSystem() {
        return sameSystem;
    }

    public boolean isCloseSource() {
        return closeSource;
    }

    /**
     * Values are compared with == rather than equals, so only the very instance stored in the map
     * matches. An equal-looking copy, such as one rebuilt by deserialization, gives an empty
     * result. If the same instance is stored under several containers, findAny may return any of
     * them.
     */
    public Optional<Container> getContainer(CommonConfig config) {
        return config.getCloneOptions().entrySet().stream().filter(e -> e.getValue() == this)
                // return key
                .map(Map.Entry::getKey)
                .findAny();
    }

    public Container getContainerOrElse(CommonConfig config) {
        // When no container maps to this instance, it throws IllegalArgumentException with the
        // local name as the message.
        return getContainer(config).orElseThrow(() -> new IllegalArgumentException(getName()));
    }

    @Override
    public String toString() {
        return "ClonedDB{" +
                "name='" + name + '\'' +
                ", remoteDbName='" + remoteDbName + '\'' +
                ", remoteDbUniqueName='" + remoteDbUniqueName + '\'' +
                ", dbVersion='" + dbVersion + '\'' +
                ", isNonCDB=" + isNonCDB +
                ", dbLink=" + dbLink +
                ", dropDbLink=" + dropDbLink +
                ", sameSystem=" + sameSystem +
                ", closeSource=" + closeSource +
                '}';
    }
}
