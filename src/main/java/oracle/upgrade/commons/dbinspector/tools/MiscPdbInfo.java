package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * Details of a container shown in the reports: block size, container id, time zone version, log
 * mode, whether it is open read only and the edition of the database.
 */
public class MiscPdbInfo implements Serializable {

    private static final long serialVersionUID = -4263391675430227307L;

    public final String db_block_size;

    public final String conId;

    public final String tz;

    public final String logMode;

    public final String isReadOnly;

    public final String edition;

    public MiscPdbInfo(String db_block_size, String conId, String tz, String logMode, String isReadOnly,
                       String edition) {
        this.db_block_size = db_block_size;
        this.conId = conId;
        this.tz = tz;
        this.logMode = logMode;
        this.isReadOnly = isReadOnly;
        this.edition = edition;
    }

    @Override
    public String toString() {
        return "MiscPdbInfo{db_block_size=" + db_block_size + ", conId=" + conId + ", tz=" + tz
                + ", logMode=" + logMode + ", isReadOnly=" + isReadOnly + ", edition=" + edition + "}";
    }
}
