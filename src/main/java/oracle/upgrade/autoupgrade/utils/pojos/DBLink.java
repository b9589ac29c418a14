/*
 * Pairs a db link name with a refresh rate whose value also encodes the mode: a positive rate
 * means periodic refresh, -1 means no auto refresh and -2 means clone only. The constructor is
 * private, so instances come only from the three static factories.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

/**
 * Models and collects all methods to manage db links in a single place.
 */
public class DBLink implements Serializable {

    private static final long serialVersionUID = -772598568060641679L;

    private final String name;
    private final int refreshRate;

    private DBLink(String name, int refreshRate) {
        this.name = name;
        this.refreshRate = refreshRate;
    }

    public static DBLink newInstance(String name, int refreshRate) {
        return new DBLink(name, refreshRate);
    }

    public static DBLink newInstanceCloneOnly(String name) {
        return new DBLink(name, -2);
    }

    public static DBLink newInstanceNoAutoRefresh(String name) {
        return new DBLink(name, -1);
    }

    public String getName() {
        return name;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    /**
     * Zero and both negative sentinels report no refresh rate, so a clone-only link is false here.
     */
    public boolean hasRefreshRate() {
        return refreshRate  > 0;
    }

    public boolean isCloneOnly() {
        return refreshRate == -2;
    }

    public String getSqlLink() {
        return String.format("@%s", name);
    }


    @Override
    public String toString() {
        return "DBLink{" +
                "name='" + name + '\'' +
                ", refreshRate=" + refreshRate +
                '}';
    }
}
