package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * A memory parameter of the database (see the positions in {@link SteadyUtils}): its name, its
 * value in bytes and whether it is set explicitly.
 */
public class Memparameter_record_t implements Serializable {

    private static final long serialVersionUID = 3650924016732215186L;

    public final String name;

    public final long value;

    public final boolean isSpecified;

    public Memparameter_record_t(String name, long value, boolean isSpecified) {
        this.name = name;
        this.value = value;
        this.isSpecified = isSpecified;
    }

    @Override
    public String toString() {
        return name + "=" + value + (isSpecified ? "" : " (default)");
    }
}
