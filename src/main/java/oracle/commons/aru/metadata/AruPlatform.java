package oracle.commons.aru.metadata;


/**
 * A platform of the download server: the id searches are filtered by, the id of the bug database and the name
 * (as the {@code platform} element of a search answer gives them).
 */
public class AruPlatform {
    /** The platform of the patches that are the same for every platform. */
    public static final AruPlatform GENERIC = new AruPlatform(2000, 289, "Generic Platform");

    private final int id;
    private final int bugDbId;
    private final String name;

    public AruPlatform(int id, int bugDbId, String name) {
        this.id = id;
        this.bugDbId = bugDbId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getBugDbId() {
        return bugDbId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AruPlatform{" +
                "id=" + id +
                ", bugDbId=" + bugDbId +
                ", name='" + name + '\'' +
                '}';
    }
}
